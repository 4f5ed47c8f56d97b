package app.documents

// The library's drag and drop of selected items uses the page thumbnails' stacked shadow and the
// grid's drop listener under these names.
typealias DocumentDragShadowBuilder = PageDragShadowBuilder
typealias DocumentDragListener = DocsDragListener
