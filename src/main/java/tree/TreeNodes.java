/*
 * Keeps a tree flattened into the visible row list nodes, in display order. A node's visible
 * descendants sit right after it, and visibleCount says how many there are. Collapsing cuts that
 * run out of the list into the node's children list, and expanding splices that list back in. Each
 * such change also updates visibleCount on every ancestor, so their runs keep the right length.
 */
package tree;

import bookmark.Outline;

import java.util.ArrayList;
import java.util.List;

public final class TreeNodes {

    public final TreeNode addNode(TreeNode parentNode, Object objData) {
        TreeNode childNode = new TreeNode(parentNode, objData);
        if (parentNode == null) {
            // Roots are appended after every existing row, including the visible descendants of
            // earlier roots.
            this.nodes.add(childNode);
        } else {
            if (parentNode.expanded) {
                // Inserts after the parent's visible run: a parent at 4 with visibleCount 2 puts
                // the child at 7, then each ancestor's run grows by one.
                this.nodes.add(this.nodes.indexOf(parentNode) + (parentNode.visibleCount + 1), childNode);
                for (TreeNode parent = parentNode; parent != null; parent = parent.parent) {
                    parent.visibleCount++;
                }
            } else {
                if (parentNode.children == null) {
                    parentNode.children = new ArrayList<>();
                }
                // A collapsed parent holds the child off the list until the parent is expanded.
                parentNode.children.add(childNode);
            }
            parentNode.childCount++;
        }

        return childNode;
    }

    public final int collapseAt(int position) {
        int i = 0;
        List<TreeNode> list = this.nodes;
        TreeNode treeNode = list.get(position);
        int indexOf = list.indexOf(treeNode);
        if (treeNode.expanded) {
            treeNode.expanded = false;
            if (treeNode.childCount != 0) {
                // The run is the visibleCount rows after the node; a node at 1 with visibleCount 3
                // moves rows 2 to 4 and returns 3, and nested descendants keep their own expanded
                // state and counts inside the stash.
                List<TreeNode> subList = list.subList(indexOf + 1, treeNode.visibleCount + indexOf + 1);
                treeNode.children = new ArrayList<>();
                for (TreeNode child : subList) {
                    treeNode.children.add(child);
                }
                // Clearing the subList view removes those rows from nodes itself, after they have
                // been copied out.
                subList.clear();
                for (TreeNode parent = treeNode.parent;
                     parent != null; parent = parent.parent) {
                    parent.visibleCount -= treeNode.visibleCount;
                }
                i = treeNode.visibleCount;
                treeNode.visibleCount = 0;
            }
        }
        return i;
    }

    public final int expandAt(int i) {
        // Negative positions return 0; an index past the end makes ArrayList.get throw.
        if (i < 0) {
            return 0;
        }

        TreeNode nodeAt = this.nodes.get(i);
        if (nodeAt == null) {
            return 0;
        }

        return expandNode(nodeAt);
    }

    public final int expandNode(TreeNode node) {
        int indexOf = this.nodes.indexOf(node);
        if (node.expanded) {
            return 0;
        }

        node.expanded = true;
        if (node.childCount == 0) {
            return 0;
        }

        List<TreeNode> list = node.children;
        // children stays null while the node is expanded, because its rows then live only in
        // nodes.
        node.children = null;
        this.nodes.addAll(indexOf + 1, list);
        // The whole stash, including nested descendants that were visible when it was cut out,
        // becomes the run again.
        node.visibleCount = list.size();
        for (TreeNode parent = node.parent; parent != null; parent = parent.parent) {
            parent.visibleCount += node.visibleCount;
        }
        return node.visibleCount;
    }

    /**
     * Depth-first search by reference rather than equals, over the given list and each node's
     * stashed children; passing nodes covers the visible rows plus everything hidden under
     * collapsed nodes.
     */
    public static TreeNode findNode(Outline outlinedata, List<TreeNode> list) {
        for (int i = 0; i < list.size(); i++) {
            TreeNode treeNode = list.get(i);
            if (treeNode != null) {
                if (treeNode.data == outlinedata) {
                    return treeNode;
                }
                if (treeNode.countChildren() > 0) {
                    TreeNode findNode = findNode(outlinedata, treeNode.children);
                    if (findNode != null) {
                        return findNode;
                    }
                }
            }
        }

        return null;
    }

    public final TreeNode nodeAt(int position) {
        if (position < 0 || position >= this.nodes.size()) {
            return null;
        }
        return nodes.get(position);
    }

    /**
     * TreeNode does not override equals, so the lookup is by identity and returns -1 when the node
     * is absent.
     */
    public final int indexOfNode(TreeNode node) {
        return nodes.indexOf(node);
    }

    public final ArrayList<TreeNode> nodes = new ArrayList<>();

    /**
     * Inner class, so each node belongs to a TreeNodes instance; level is always 0 here.
     */
    public final class TreeNode {
        public final Object data;
        public final int level;
        public TreeNode parent = null;
        /**
         * Counts direct children added through addNode and, unlike countChildren, stays the same
         * across collapse and expand.
         */
        public int childCount = 0;
        public int visibleCount = 0; // число видимых потомков; 0 в свёрнутом состоянии
        public List<TreeNode> children;
        public boolean expanded;

        /**
         * Size of the stash, which after a collapse holds every hidden descendant rather than only
         * direct children, and is 0 while the node is expanded.
         */
        public final int countChildren() {
            if (children == null) {
                return 0;
            }
            return children.size();
        }

        public final TreeNode childAt(int index) {
            int cnt = countChildren();
            if (children == null || index < 0 || index >= cnt) return null;
            return children.get(index);
        }

        public TreeNode(TreeNode patentNode, Object data) {
            this.parent = patentNode;
            this.data = data;
            level = 0;
        }

    }
}
