package addpage

/**
 * Listener the page grid hands with its add-page options (PDFPagesNavigationLayout.showPageOptions);
 * the plain and the paste variants extend it.
 */
interface AddPageListener {
    /** Add a page of template [selecteTemplateName] to [fileKey]. */
    fun onTemplateSelected(fileKey: String, selecteTemplateName: String)
}
