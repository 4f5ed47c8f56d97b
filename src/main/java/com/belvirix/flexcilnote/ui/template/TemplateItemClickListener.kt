package com.belvirix.flexcilnote.ui.template

import templatemenu.TemplateMenuCallback

/**
 * Starts the picker for the chosen source of a new custom template. The note editor runs the
 * picker; the forwarding callbacks hand its result to the custom template list and close the menu.
 */
class TemplateItemClickListener(
    private val layout: TemplateCustomLayout,
    private val imageCallback: TemplateCustomLayout.ForwardingImageListener,
    private val fileCallback: TemplateCustomLayout.ForwardingFileListener
) : TemplateMenuCallback {

    override fun onItemClick() {
        // Closing the menu without a choice starts nothing.
    }

    override fun onAddTemplateClick() {
        layout.listener?.onSubscribe(imageCallback)
    }

    override fun onAddBlank() {
        layout.listener?.onDragTarget(fileCallback)
    }
}
