package com.belvirix.flexcilnote.writingView

class WritingFragmentBooleanAdapterAlt(private val function: (Boolean) -> Unit) : (Any?) -> Unit {
    override fun invoke(p1: Any?) {
        // Same cast as the other adapter: p1 must be a non-null Boolean.
        function(p1 as Boolean)
    }
}
