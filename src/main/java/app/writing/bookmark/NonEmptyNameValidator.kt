/*
 * Accepts a name only when it has at least one character, and whitespace counts.
 */
package app.writing.bookmark

import app.match.StringMatcher

class NonEmptyNameValidator : StringMatcher
{
    override fun matches(newName: String): Boolean
    {
        return newName.isNotEmpty()
    }

    override fun reset()
    {
    }
}
