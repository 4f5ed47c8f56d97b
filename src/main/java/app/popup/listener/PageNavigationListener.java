/*
 * ScrollGuard bound to one side-navigation fragment and one page index. lock and unlock set the
 * fragment's scrollLocked flag. notifyPagesChanged records the row after this page as the
 * adapter's pending position. notifyPageChanged rebinds this page's row only when the index is in
 * range and the row is currently laid out.
 */
package app.popup.listener;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.belvirix.flexcilnote.activities.WritingViewActivity;

import app.belradex.ScrollGuard;
import app.writing.listeners.PageAnnotationManager;

public final class PageNavigationListener implements ScrollGuard {

    @Override
    public void notifyPagesChanged() {
        SideNavigationFragment sidenavobj = fragment;
        NavigationAdapter navigationadapterobj = sidenavobj.navAdapter;

        if (navigationadapterobj != null) {
            // Example: pageIndex 3 stores 4; nothing is stored while the adapter is null.
            navigationadapterobj.pendingPosition = pageIndex + 1;
        }

    }

    @Override
    public void unlock() {
        fragment.scrollLocked = false;
    }

    @Override
    public void lock() {
        fragment.scrollLocked = true;
    }

    @Override
    public void notifyPageChanged() {
        SideNavigationFragment sidenavobj = fragment;
        Context contextObj = sidenavobj.getContext();

        WritingViewActivity writingViewActivityobj;
        if (contextObj instanceof WritingViewActivity) {
            writingViewActivityobj = (WritingViewActivity) contextObj;
        } else {
            writingViewActivityobj = null;
        }
        PageAnnotationManager docstate = null;
        if (writingViewActivityobj != null) {
            docstate = writingViewActivityobj.getDocumentState();
        }

        // The count is 0 when the context is not a WritingViewActivity or it has no document
        // state, so the range check below then rejects every index.
        int totalPages = docstate != null ? docstate.getPageCount() : 0;
        if (pageIndex < 0 || pageIndex >= totalPages) {
            return;
        } else {
            RecyclerView recycleview = sidenavobj.navRecyclerView;
            // Only a row that already has a bound holder is refreshed; off-screen rows are bound
            // anew when they scroll into view.
            Object target = recycleview != null ? recycleview.findViewHolderForAdapterPosition(pageIndex) : null;
            if (target == null) {
                return;
            }

            NavigationAdapter navadapterobj = sidenavobj.navAdapter;
            if (navadapterobj != null) {
                navadapterobj.notifyItemChanged(pageIndex);/// onBindViewHolder 호출 됨.
            }
        }

    }

    public PageNavigationListener(SideNavigationFragment sidenavobj, int pageIndex) {
        this.fragment = sidenavobj;
        this.pageIndex = pageIndex;
    }

    public final SideNavigationFragment fragment;

    public final int pageIndex;

}
