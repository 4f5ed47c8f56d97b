/*
 * Immutable value describing where a dragged tree row lands: a position plus two flags, with
 * field-wise equals, hashCode and a readable toString.
 */
package tree;

import org.jetbrains.annotations.NotNull;

public final class DropInfo {
    public final int dropPosition;
    public final boolean isNext;
    public final boolean isChild;

    @Override
    @NotNull
    public final String toString() {
        StringBuilder sbobj =
                new StringBuilder("RecyclerTreeDropInfo(dropPosition=").append(this.dropPosition).append(", isNext=");
        sbobj.append(this.isNext).append(", isChild=");
        return sbobj.append(this.isChild).append(")").toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        // instanceof also rejects null.
        if (!(obj instanceof DropInfo)) {
            return false;
        }

        DropInfo dropinfoObj = (DropInfo) obj;
        if (this.dropPosition != dropinfoObj.dropPosition) {
            return false;
        }

        if (isNext != dropinfoObj.isNext) {
            return false;
        }

        return isChild == dropinfoObj.isChild;
    }

    @Override
    public final int hashCode() {
        // Equals ((dropPosition*31 + hash(isNext))*31 + hash(isChild)); for position 2 with both
        // flags false, Boolean.hashCode(false) is 1237, so (62+1237)*31+1237 = 41506.
        return Boolean.hashCode(isChild) + (Integer.hashCode(dropPosition) * 31 + Boolean.hashCode(isNext)) * 31;
    }

    public DropInfo(int position, boolean next, boolean child) {
        super();

        this.dropPosition = position;
        this.isNext = next;
        this.isChild = child;
    }
}
