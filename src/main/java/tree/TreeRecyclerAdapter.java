/*
 * Base RecyclerView adapter that shows a TreeNodes tree as indented rows. onCreateViewHolder wraps
 * each content holder a subclass makes in a row container with an arrow icon and an indent space,
 * and wires the arrow to ToggleClickListener. onBindViewHolder sets the arrow image and the indent
 * for the node at that position, then hands over to bindContent. Subclasses fill tree and may set
 * the custom bitmaps, listener and notifyWholeDataSet that ToggleClickListener reads.
 */
package tree;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Space;

import androidx.recyclerview.widget.RecyclerView;

import com.belvirix.flexcilnote.edu.R;

import app.control.DrawingResources;

public abstract class TreeRecyclerAdapter<VH extends TreeRecyclerAdapter.TreeViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public final int getItemViewType(int position) {
        // Every node has level 0, so all rows share one view type.
        return this.tree.nodeAt(position).level;
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        TreeViewHolder treeHolder = (TreeViewHolder) holder;
        TreeNodes.TreeNode nodeAt = tree.nodeAt(position);
        // Expanded nodes show the collapse bitmap and collapsed ones the expand bitmap; a node
        // with no children gets no arrow at all.
        if (nodeAt.expanded) {
            treeHolder.arrowIcon.setImageBitmap(this.collapseBitmap);
        } else {
            treeHolder.arrowIcon.setImageBitmap(this.expandBitmap);
        }

        if (nodeAt.childCount <= 0) {
            treeHolder.arrowIcon.setImageBitmap(null);
        }

        int i = 0;
        // Depth is the number of ancestors; depth 2 with indentWidth 20 gives a width of 40.
        for (TreeNodes.TreeNode parent = nodeAt.parent; parent != null; parent = parent.parent) {
            i++;
        }

        treeHolder.indentSpace.getLayoutParams().width = i * indentWidth;
        bindContent((VH) treeHolder, position);
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // Arrow bitmaps are resolved once, on the first holder, so custom bitmaps set after that
        // are ignored.
        if (expandBitmap == null) {
            Bitmap bitmap = customExpandBitmap;
            if (bitmap != null) {
                expandBitmap = bitmap;
            } else {
                Resources resources = parent.getContext().getResources();
                expandBitmap =
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_tree_expand);
            }
        }

        if (collapseBitmap == null) {
            Bitmap bitmap = customCollapseBitmap;
            if (bitmap != null) {
                collapseBitmap = bitmap;
            } else {
                Resources resources = parent.getContext().getResources();
                collapseBitmap =
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_tree_collapse);
            }
        }

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        ViewGroup parentView;
        // Unboxes useRightArrow, so a null value throws NullPointerException here.
        if (useRightArrow) {
            parentView = (ViewGroup) inflater.inflate(R.layout.grid_tree_row_container_rightarrow, parent, false);
        } else {
            parentView = (ViewGroup) inflater.inflate(R.layout.grid_tree_row_container, parent, false);
        }

        TreeViewHolder holder = createContentHolder(parentView);
        // A null content holder is returned as is, without the arrow wiring.
        if (holder == null) {
            holder = null;
        } else {
            holder.arrowIcon = parentView.findViewById(R.id.id_listtree_arrowiconview);
            holder.indentSpace = parentView.findViewById(R.id.listtree_head_space);
            // The arrow alone, not the whole row, toggles expansion.
            holder.arrowIcon.setOnClickListener(new ToggleClickListener(holder));
        }

        return holder;
    }

    public abstract void bindContent(VH holder, int position);

    public abstract TreeViewHolder createContentHolder(ViewGroup parent);

    /**
     * The argument replaces the false default set first; the tree starts empty and listener starts
     * null.
     */
    public TreeRecyclerAdapter(Boolean useRightArrow) {
        super();
        this.useRightArrow = false;

        this.customExpandBitmap = null;
        this.customCollapseBitmap = null;
        this.listener = null;

        TreeNodes treeNodes = new TreeNodes();

        notifyWholeDataSet = false;

        tree = treeNodes;
        this.indentWidth = DrawingResources.recyclerTreeDepthSpace;

        this.useRightArrow = useRightArrow;
    }

    public TreeListener listener = null;

    public Bitmap customCollapseBitmap = null;

    public Bitmap customExpandBitmap = null;

    public Bitmap collapseBitmap = null;

    public Bitmap expandBitmap = null;

    public int indentWidth = DrawingResources.recyclerTreeDepthSpace;

    public TreeNodes tree = null;

    public boolean notifyWholeDataSet = false;

    public Boolean useRightArrow = false;

    /**
     * Inner class, so getAdapter reaches the adapter that created it; createContentHolder must
     * return this type.
     */
    public class TreeViewHolder extends RecyclerView.ViewHolder {
        public ImageView arrowIcon;
        public Space indentSpace;

        public TreeViewHolder(View view) {
            super(view);
        }

        // Adapter that owns this holder.
        final TreeRecyclerAdapter<VH> getAdapter() {
            return TreeRecyclerAdapter.this;
        }
    }

    /**
     * Callbacks that ToggleClickListener sends with a row position in whole-data-set mode.
     */
    public interface TreeListener {
        void onCollapse(Integer i);

        void onExpand(Integer i);
    }
}
