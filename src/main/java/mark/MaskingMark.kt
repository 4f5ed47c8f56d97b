package mark

/** A marked object of the annotation list (a masking or any annotation the list shows). */
typealias MaskingMark = annotation.TypedAnnotation
