/*
 * Keeps whether the sliding pane is open alongside the parent view state. The flag is written as
 * an int after the superclass data and read back in the same order.
 */
package com.belvirix.flexcilnote.filemanager.sidemenu.java;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.customview.view.AbsSavedState;

class SlidingPaneLayoutEx$SavedState extends AbsSavedState {
    public static final Creator<SlidingPaneLayoutEx$SavedState> CREATOR = new SavedStateCreator();
    boolean isOpen;

    public SlidingPaneLayoutEx$SavedState(Parcel in, ClassLoader loader) {
        super(in, loader);
        // This must come after super so the parcel position matches writeToParcel; any nonzero int
        // counts as open.
        this.isOpen = in.readInt() != 0;
    }

    public SlidingPaneLayoutEx$SavedState(Parcelable superState) {
        super(superState);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.isOpen ? 1 : 0);
    }
}
