package collection

/** The shrunk build's name for a plain growable list (kotlin.collections.ArrayList). */
typealias AnnotationSubtypeList<E> = ArrayList<E>
