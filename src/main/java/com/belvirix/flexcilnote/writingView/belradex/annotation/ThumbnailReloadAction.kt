/*
 * Reloads a row's thumbnail through BitmapCache with a ThumbnailLoadListener for the same row.
 * thumbnailView must be non-null when this runs, or !! throws.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import app.document.core.BitmapCache

class ThumbnailReloadAction(private val holder: AnnotationAdapter.AnnotationViewHolder, private val keyDoc: String, private val keyPage: String) : Function0<Unit> {
    public override operator fun invoke() {
        // The listener gets keyPage as its docKey and keyDoc as its pageKey, so its check compares
        // the view's thumbnailPageKey with keyPage.
        BitmapCache.loadThumbnail(keyDoc, keyPage, holder.thumbnailView!!, ThumbnailLoadListener(holder, keyPage, keyDoc))
    }
}
