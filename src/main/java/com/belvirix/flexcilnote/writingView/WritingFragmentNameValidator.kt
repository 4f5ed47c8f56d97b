/*
 * Accepts any non-empty name, including one made only of whitespace, and clears the fragment's
 * selections on reset.
 */
package com.belvirix.flexcilnote.writingView

import app.match.StringMatcher

class WritingFragmentNameValidator(private val fragment: WritingFragment) : StringMatcher {
    override fun matches(newName: String): Boolean {
        return newName.isNotEmpty()
    }

    override fun reset() {
        fragment.clearSelections()
    }
}
