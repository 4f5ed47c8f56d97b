package com.belvirix.flexcilnote.filemanager.sidemenu.java;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds the pane's saved state from a parcel, with the supplied class loader when one is
 * given.
 */
public final class SavedStateCreator implements Parcelable.ClassLoaderCreator<SlidingPaneLayoutEx$SavedState> {
    public SavedStateCreator() {
    }

    @Override
    public SlidingPaneLayoutEx$SavedState createFromParcel(Parcel in, ClassLoader loader) {
        return new SlidingPaneLayoutEx$SavedState(in, loader);
    }

    @Override
    public SlidingPaneLayoutEx$SavedState createFromParcel(Parcel s) {
        return new SlidingPaneLayoutEx$SavedState(s, null);
    }

    @Override
    public SlidingPaneLayoutEx$SavedState[] newArray(int size) {
        // Array factory the Parcelable contract requires.
        return new SlidingPaneLayoutEx$SavedState[size];
    }
}
