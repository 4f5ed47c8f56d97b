/*
 * Adds a tag as a title row to the search layout's result list while a search is running. When
 * run, it shows the result list and checks whether an equal row already exists. It adds the row
 * only when the layout's search manager reports a started search. After adding, it points the
 * adapter at the layout's list and notifies one insertion at the end. It then hides the no-result
 * and loading views.
 */
package app.listener;

import android.view.View;

import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout;

import app.documents.SearchResultAdapter;
import globalsearch.GlobalSearchViewModel;

import java.util.ArrayList;

public final class SearchTagAddRunnable implements Runnable {
    public final SearchDocumentLayout layout;
    public final String tagName;

    public SearchTagAddRunnable(SearchDocumentLayout layout, String tagName) {
        this.layout = layout;
        this.tagName = tagName;
    }

    @Override
    public final void run() {
        GlobalSearchViewModel manager = this.layout.searchManager;
        // The run is skipped only when a manager exists whose search has not started and a stop
        // was requested; a null manager or a started search gets past this check.
        if (!(manager != null && !manager.searchStarted) || !(manager != null && manager.stopRequested)) {
            View resultList = this.layout.resultList;
            if (resultList != null) {
                resultList.setVisibility(View.VISIBLE);
            }

            ArrayList items = this.layout.items;
            String tag = this.tagName;
            SearchResultAdapter.ItemType value = SearchResultAdapter.ItemType.CONTENT_TITLE;

            SearchResultAdapter.Item item = new SearchResultAdapter.Item(value, tag);
            // contains relies on Item.equals, so if an equal tag row is already present the list,
            // adapter and views stay unchanged.
            if (!items.contains(item)) {
            // The manager is read again here, and the row is added only if it is non-null with a
            // started search; a null manager shows the list but adds nothing.
            manager = this.layout.searchManager;
            if (manager != null && manager.searchStarted) {
                items.add(new SearchResultAdapter.Item(value, tag));
                SearchResultAdapter adapter = this.layout.resultAdapter;
                if (adapter != null) {
                    if (items != null) {
                        // The adapter is made to share the layout's own list, so the add above is
                        // what the adapter counts and displays.
                        adapter.items = items;
                    }

                    int size = adapter.items.size();
                    if (size > 0) {
                        // Notifies at size minus 1; with 3 items the position passed is 2.
                        adapter.notifyItemInserted(size - 1);
                    }
                }

                View view = this.layout.noResultView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }

                view = this.layout.loadingView;
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
            }
        }

    }
}
