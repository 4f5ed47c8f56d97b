package com.belvirix.flexcilnote.writingView

class WritingFragmentBooleanAdapterAlt(private val function: (Boolean) -> Unit) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        // Same cast as the other adapter: value must be a non-null Boolean.
        function(value as Boolean)
    }
}
