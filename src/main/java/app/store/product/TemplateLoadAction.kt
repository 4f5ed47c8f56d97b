package app.store.product

/** Run by the store host once its template load has finished. */
typealias TemplateLoadAction = () -> Unit
