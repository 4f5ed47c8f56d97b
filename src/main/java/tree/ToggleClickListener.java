/*
 * Click handler for a tree row's arrow that expands or collapses that row's node. It then tells
 * the adapter which rows changed, either with one full refresh or with exact range notifications.
 */
package tree;

import android.annotation.SuppressLint;
import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {

    /** The row whose arrow was tapped; its adapter holds the tree. */
    private final TreeRecyclerAdapter.TreeViewHolder holder;

    public ToggleClickListener(TreeRecyclerAdapter.TreeViewHolder holder) {
        this.holder = holder;
    }

    @Override
    @SuppressLint({"NotifyDataSetChanged"})
    public final void onClick(View view) {
        final TreeRecyclerAdapter.TreeViewHolder targetObj = holder;
        // getAdapterPosition may be -1 while the row is being removed; nodeAt then gives null,
        // which both branches treat as collapsed, and expandAt(-1) returns 0.
        final int viewholder = targetObj.getAdapterPosition();
        TreeNodes treenodes = targetObj.getAdapter().tree;
        TreeNodes.TreeNode treeNode = treenodes.nodeAt(viewholder);
        TreeRecyclerAdapter adapter = targetObj.getAdapter();
        int numCollapsingNodes;
        int countExpandingNodes;

        if (adapter.notifyWholeDataSet) {
            // переделываем все вью
            int iOfNode = adapter.tree.indexOfNode(treeNode);
            if (treeNode == null || !treeNode.expanded) {
                treenodes.expandAt(iOfNode);
            } else {
                adapter.tree.collapseAt(iOfNode);
            }
            // listener is used without a null check, so it must be set before notifyWholeDataSet
            // is turned on; onExpand fires now and onCollapse fires 30 ms later, whichever way the
            // node toggled.
            adapter.listener.onExpand(viewholder);
            adapter.notifyDataSetChanged();
            view.postDelayed(new Runnable() {
                @Override
                public void run() {
                    targetObj.getAdapter().listener.onCollapse(viewholder);
                }
            }, 30L);

        } else {
            // меняем только затронутые вью

            int iOfNode = adapter.tree.indexOfNode(treeNode);
            if (treeNode == null || !treeNode.expanded) {
                countExpandingNodes = adapter.tree.expandAt(iOfNode);
                // Redraws the arrow, then inserts the revealed rows just below it; a node at 2
                // expanding 3 rows inserts positions 3 to 5.
                adapter.notifyItemChanged(iOfNode);
                adapter.notifyItemRangeInserted(iOfNode + 1, countExpandingNodes);
                return;
            }
            numCollapsingNodes = adapter.tree.collapseAt(iOfNode);
            // Removes the hidden run just below the node, using the count collapseAt returned.
            adapter.notifyItemChanged(iOfNode);
            adapter.notifyItemRangeRemoved(iOfNode + 1, numCollapsingNodes);
        }

    }

}
