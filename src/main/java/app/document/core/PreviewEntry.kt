/*
 * Pairs an annotation key with its preview text; both are read-only.
 */
package app.document.core

class PreviewEntry(val annotationKey: String, val previewText: String)
