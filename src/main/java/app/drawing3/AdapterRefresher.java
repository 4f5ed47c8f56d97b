/*
 * Bridges data change callbacks to the pen tool adapter by telling it that its whole data set
 * changed.
 */
package app.drawing3;

import listeners.ActionCallback;

public final class AdapterRefresher implements ActionCallback {

    public final PenToolAdapter adapter;

    public AdapterRefresher(PenToolAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onDataChanged() {
        this.adapter.notifyDataSetChanged();
    }
}
