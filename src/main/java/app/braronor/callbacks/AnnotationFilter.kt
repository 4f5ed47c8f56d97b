package app.braronor.callbacks

/** Which pages the page manager lists: all, only pages holding annotations, or template pages. */
enum class AnnotationFilter {
    All,
    Annotated,
    Template
}
