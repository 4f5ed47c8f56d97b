/*
 * Passes a SelectionManager's range selections to the sticker adapter and reports the adapter's
 * selected ids back. While the content layout has no adapter, the range call does nothing and
 * getSelection returns null.
 */
package app.sticker;

import app.documents.SelectionManager;
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerAdapter;
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContentLayout;

import java.util.ArrayList;

public final class StickerSelectionCallback implements SelectionManager.SelectionCallback {
    public final StickerContentLayout contentLayout;

    public StickerSelectionCallback(StickerContentLayout contentLayout) {
        this.contentLayout = contentLayout;
    }

    @Override
    public final void setRangeSelected(int firstItem, int lastItem, boolean selected) {
        StickerAdapter adapter = this.contentLayout.getContentAdapter();
        if (adapter != null) {
            // Marks each item from firstItem to lastItem inclusive with false as the last flag;
            // for example, 2 to 4 marks items 2, 3 and 4.
            if (firstItem <= lastItem) {
                int i = firstItem;
                while (true) {
                    adapter.setItemChecked(i, selected, false);
                    if (i == lastItem) {
                        break;
                    }
                    i++;
                }
            }
            // Refreshes the whole range in one notification; the count is inclusive, so 2 to 4
            // gives 3.
            adapter.notifyItemRangeChanged(firstItem, (lastItem - firstItem) + 1);
        }
    }

    @Override
    public final ArrayList getSelection() {
        StickerAdapter adapter = this.contentLayout.getContentAdapter();
        if (adapter != null) {
            return adapter.getSelectedIds();
        }
        // No adapter yet means there is no selection to report.
        return null;
    }
}
