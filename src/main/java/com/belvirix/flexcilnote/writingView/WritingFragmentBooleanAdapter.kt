/*
 * Casts an untyped result to Boolean; a null or non-Boolean value throws.
 */
package com.belvirix.flexcilnote.writingView

class WritingFragmentBooleanAdapter(private val function: (Boolean) -> Unit) : (Any?) -> Unit {
    override fun invoke(result: Any?) {
        function(result as Boolean)
    }
}
