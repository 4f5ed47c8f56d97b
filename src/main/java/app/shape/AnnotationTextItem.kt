package app.shape

/**
 * A selection of PDF text made of several word runs, possibly on different lines; each run is a
 * [TextAnnotation]. The first run gives the text an outline or bookmark is named after.
 */
class AnnotationTextItem : ShapeObject() {
    val textItems = ArrayList<TextAnnotation>()

    override fun getSelectionType(): SelectionType = SelectionType.PDFTEXT_OBJECT

    /** The runs of the selection, as the editor's drag code reads them. */
    val textSelections: List<TextAnnotation> get() = textItems

    /** The first run, which names the page and the text the selection stands for. */
    val primarySelection: TextAnnotation? get() = textItems.firstOrNull()
}
