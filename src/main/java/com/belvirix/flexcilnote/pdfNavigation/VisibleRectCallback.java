/*
 * When asked whether its item is selectable, selects the item at the position captured at
 * construction, passing the thumbnail's on-screen rectangle to the owner.
 */
package com.belvirix.flexcilnote.pdfNavigation;

import android.graphics.Rect;
import android.view.View;

import app.braronor.callbacks.SelectableItemListener;

public final class VisibleRectCallback implements SelectableItemListener {

    public final PageVisibilityOwner.ViewHolder viewHolder;

    public final PageVisibilityOwner owner;

    public final int position;

    public VisibleRectCallback(PageVisibilityOwner.ViewHolder viewHolder, PageVisibilityOwner owner, int position) {
        this.viewHolder = viewHolder;
        this.owner = owner;
        this.position = position;
    }

    @Override // app.braronor.callbacks.SelectableItemListener
    public final boolean isSelectable() {
        Rect rectant = new Rect();
        View view = this.viewHolder.getThumbnailView();
        // If there is no thumbnail view, the owner still gets a call, but with an empty all-zero
        // rect.
        if (view != null) {
            view.getGlobalVisibleRect(rectant);
        }
        // Selection happens as a side effect of this query, and the answer is always true.
        this.owner.selectItem(this.position, rectant);
        return true;
    }

    /**
     * Clicks do nothing here; all the work happens in isSelectable.
     */
    @Override // app.braronor.callbacks.SelectableItemListener
    public final void onViewClick(View view) {
    }
}
