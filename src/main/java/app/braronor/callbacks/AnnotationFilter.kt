package app.braronor.callbacks

/** Which pages the page manager lists: all, or only pages holding annotations. */
enum class AnnotationFilter {
    All,
    Annotated
}
