/*
 * Forwards each pen-toolbar event to the activity's current writing fragment. The fragment is
 * looked up on every call, so a missing fragment turns the event into a no-op. The anchor view
 * given at construction is used for the menu, for sticker mode, and as the fallback view for shape
 * mode.
 */
package app.share;

import android.view.View;

import cc.PenToolActionListener;
import com.belvirix.flexcilnote.activities.WritingViewActivity;
import com.belvirix.flexcilnote.writingView.WritingFragment;

public final class WritingToolbarCallback implements PenToolActionListener {
    public final WritingViewActivity activity;
    public final View anchorView;

    public WritingToolbarCallback(WritingViewActivity activity, View anchorView) {
        this.activity = activity;
        this.anchorView = anchorView;
    }

    @Override
    public void onDismissAction() {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            fragment.handleDismissAction();
        }
    }

    @Override
    public void onRefreshToolbarRect(View valueView, boolean isOK) {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            // The view and the flag pass through unchanged; the only logic here is the null check
            // on the fragment.
            fragment.refreshToolbarRect(valueView, isOK);
        }
    }

    @Override
    public void onApplyViewVisibility(View valueView, boolean isOK) {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            fragment.applyViewVisibility(valueView, isOK);
        }
    }

    @Override
    public void onShowMenu() {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            // The stored anchor is passed because onShowMenu carries no view of its own.
            fragment.showMenuAt(this.anchorView);
        }
    }

    @Override
    public void onRefreshLaserToolRect(View valueView, boolean isOK) {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            fragment.refreshLaserToolRect(valueView, isOK);
        }
    }

    @Override
    public void onEnableStickerMode() {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            // Sticker mode is likewise positioned from the stored anchor rather than from an event
            // view.
            fragment.enableStickerMode(this.anchorView);
        }
    }

    @Override
    public void onActivateShapeMode(View v, boolean isOK) {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            // A null view from the toolbar is replaced by the stored anchor, so activateShapeMode
            // gets the given view or, failing that, the anchor.
            if (v == null) {
                v = this.anchorView;
            }
            fragment.activateShapeMode(v, isOK);
        }
    }

    @Override
    public void onBackAction() {
        WritingFragment fragment = this.activity.writingFragment;
        if (fragment != null) {
            fragment.handleBackAction();
        }
    }
}
