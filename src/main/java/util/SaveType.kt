package util

import app.drawing.model.AnnotationType

/** Sets of annotation kinds handed to the page stores' save calls. */
object SaveType {
    /** Every kind of annotation. */
    val allTypes: Set<AnnotationType> = AnnotationType.values().toSet()
}
