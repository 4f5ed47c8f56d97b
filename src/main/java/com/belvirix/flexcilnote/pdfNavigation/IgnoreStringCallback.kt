/*
 * A string callback that discards its argument and does nothing.
 */
package com.belvirix.flexcilnote.pdfNavigation

object IgnoreStringCallback: (String) -> Unit {
    override fun invoke(it: String) {}
}
