/*
 * Immutable pair of a drop position and an isNext flag for an audio item drop; equals, hashCode
 * and toString all use both fields, so equal pairs hash alike.
 */
package app.listeners;

import org.jetbrains.annotations.NotNull;

public final class AudioItemDropInfo {
    public final int dropPosition;
    public final boolean isNext;

    public AudioItemDropInfo(int dropPosition, boolean isNext) {
        this.dropPosition = dropPosition;
        this.isNext = isNext;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof AudioItemDropInfo)) {
            return false;
        }
        AudioItemDropInfo audioItemDropInfo = (AudioItemDropInfo) obj;
        return this.dropPosition == audioItemDropInfo.dropPosition && this.isNext == audioItemDropInfo.isNext;
    }

    public int hashCode() {
        // Position 2 with isNext true hashes to 2 * 31 + 1231 = 1293.
        return (Integer.hashCode(this.dropPosition) * 31) + Boolean.hashCode(this.isNext);
    }

    @NotNull
    public String toString() {
        return "AudioItemDropInfo(dropPosition=" + this.dropPosition + ", isNext=" + this.isNext + ")";
    }
}
