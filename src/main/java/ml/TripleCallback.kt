package ml

/** The shrunk name of a three-argument callback, as BitmapCallbackAdapter hands on a rendered page. */
typealias TripleCallback<P1, P2, P3, R> = (P1, P2, P3) -> R
