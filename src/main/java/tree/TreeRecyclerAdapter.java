package tree;

import android.content.Context;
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

/**
 * Adapter drawing TreeNodes as indented rows with an expand or collapse arrow. Subclasses supply
 * the content holder and binding.
 */
public abstract class TreeRecyclerAdapter<VH extends TreeRecyclerAdapter.TreeViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @Override
    public final int getItemViewType(int p0) {
        // The view type is the node level, which TreeNodes always sets to 0.
        return this.tree.nodeAt(p0).level;
    }


    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder o0, final int p1) {
        TreeViewHolder p0 = (TreeViewHolder) o0;
        TreeNodes.TreeNode nodeAt = tree.nodeAt(p1);
        if (nodeAt.expanded) {
            p0.arrowIcon.setImageBitmap(this.collapseBitmap);
        } else {
            p0.arrowIcon.setImageBitmap(this.expandBitmap);
        }

        // Childless nodes show no arrow, whatever their expanded flag says.
        if (nodeAt.childCount <= 0) {
            p0.arrowIcon.setImageBitmap(null);
        }

        // Depth is the number of ancestors. Indent equals depth times indentWidth, e.g. depth 2
        // with width 20 gives 40.
        int i = 0;
        for (TreeNodes.TreeNode parent = nodeAt.parent; parent != null; parent = parent.parent) {
            i++;
        }

        p0.indentSpace.getLayoutParams().width = i * indentWidth;
        bindContent((VH) p0, p1);
    }


    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup p0, int i) {
        // Arrow bitmaps are resolved once, on the first holder creation. A custom bitmap must be
        // set before then to take effect.
        if (expandBitmap == null) {
            Bitmap bitmap = customExpandBitmap;
            if (bitmap != null) {
                expandBitmap = bitmap;
            } else {
                Resources resources = p0.getContext().getResources();
                expandBitmap =
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_tree_expand);
            }
        }

        if (collapseBitmap == null) {
            Bitmap bitmap = customCollapseBitmap;
            if (bitmap != null) {
                collapseBitmap = bitmap;
            } else {
                Resources resources = p0.getContext().getResources();
                collapseBitmap =
                        BitmapFactory.decodeResource(resources, R.mipmap.ic_tree_collapse);
            }
        }

        Context context = p0.getContext();
        LayoutInflater from = LayoutInflater.from(context);
        ViewGroup parentView;
        // The row container is inflated here and its arrow and indent views are looked up in it.
        // The subclass holder is given the same container.
        if (useRightArrow) {
            parentView = (ViewGroup) from.inflate(R.layout.grid_tree_row_container_rightarrow, p0, false);
        } else {
            parentView = (ViewGroup) from.inflate(R.layout.grid_tree_row_container, p0, false);
        }

        TreeViewHolder p1 = createContentHolder(parentView);
        // A null content holder is returned unchanged, without arrow wiring.
        if (p1 == null) {
            p1 = null;
        } else {
            p1.arrowIcon = parentView.findViewById(R.id.id_listtree_arrowiconview);
            p1.indentSpace = parentView.findViewById(R.id.listtree_head_space);
            // Only the arrow toggles expansion, not the whole row.
            p1.arrowIcon.setOnClickListener(new ToggleClickListener(p1));
        }

        return p1;
    }

    public abstract void bindContent(VH p0, int p1);

    public abstract TreeViewHolder createContentHolder(ViewGroup p0);

    /**
     * The tree starts empty and partial change notifications are used by default. The indent comes
     * from DrawingResources.recyclerTreeDepthSpace.
     */
    public TreeRecyclerAdapter(Boolean boolvar) {
        super();
        this.useRightArrow = false;

        Bitmap customExpandBitmap = null;
        this.customExpandBitmap = customExpandBitmap;
        Bitmap customCollapseBitmap = null;
        this.customCollapseBitmap = customCollapseBitmap;
        TreeListener listener = null;
        this.listener = listener;

        TreeNodes treeNodes = new TreeNodes();

        notifyWholeDataSet = false;

        tree = treeNodes;
        int width = DrawingResources.recyclerTreeDepthSpace;
        this.indentWidth = width;

        this.useRightArrow = boolvar;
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

    public interface TreeListener {
        void onCollapse(Integer i);

        void onExpand(Integer i);
    }
}
