/*
 * Lists the tool modes with their numeric codes and converts them to and from pen types and
 * annotation types. Codes 1 to 8 and 20 map one-to-one onto pen types, while the tools from code
 * 1021 upward have no pen type of their own.
 */
package app.drawing.model

enum class ToolMode(
    val value: Int
) {
    toolMode_ballPen(1),
    toolMode_highlighter(2),
    toolMode_eraser(3),
    toolMode_gesterPen(4),
    toolMode_fountain(5),
    toolMode_pencil(6),
    toolMode_masking(7),
    toolMode_shape(8),
    toolMode_highlighter_squre(20),
    toolMode_addTextbox(1021),
    toolMode_addImage(1022),
    toolMode_laso(1023),
    toolMode_laser(1024),
    toolMode_sticker(1025),
    toolMode_addStickynote(1026);

    /**
     * Matches on the numeric code, so the six tools from 1021 upward fall to ballPen;
     * toolMode_laser gives ballPen, and fromDrawingMode then returns toolMode_ballPen rather than
     * laser.
     */
    fun toDrawingMode(): PenType = when (value) {
        toolMode_ballPen.value -> PenType.ballPen
        toolMode_highlighter.value -> PenType.highlighter
        toolMode_eraser.value -> PenType.eraser
        toolMode_gesterPen.value -> PenType.gesterPen
        toolMode_fountain.value -> PenType.fountain
        toolMode_pencil.value -> PenType.pencil
        toolMode_masking.value -> PenType.masking
        toolMode_highlighter_squre.value -> PenType.highlighter_squre
        toolMode_shape.value -> PenType.shape
        else -> PenType.ballPen
    }

    /**
     * Fountain shares drawingBallPen with ballPen, and the square highlighter shares
     * drawingHighlighter; eraser, gesterPen, pencil and the tools from 1021 also default to
     * drawingBallPen.
     */
    fun toDrawingObjType(): AnnotationType = when (value) {
        toolMode_ballPen.value, toolMode_fountain.value -> AnnotationType.drawingBallPen
        toolMode_highlighter.value, toolMode_highlighter_squre.value -> AnnotationType.drawingHighlighter
        toolMode_masking.value -> AnnotationType.masking
        toolMode_shape.value -> AnnotationType.shape
        else -> AnnotationType.drawingBallPen
    }

    companion object {
        /**
         * With no else branch this expression must cover every PenType, so adding one needs a case
         * here.
         */
        fun fromDrawingMode(drawingMode: PenType) = when (drawingMode) {
            PenType.ballPen -> toolMode_ballPen
            PenType.highlighter -> toolMode_highlighter
            PenType.eraser -> toolMode_eraser
            PenType.gesterPen -> toolMode_gesterPen
            PenType.fountain -> toolMode_fountain
            PenType.pencil -> toolMode_pencil
            PenType.masking -> toolMode_masking
            PenType.highlighter_squre -> toolMode_highlighter_squre
            PenType.shape -> toolMode_shape
        }
    }
}
