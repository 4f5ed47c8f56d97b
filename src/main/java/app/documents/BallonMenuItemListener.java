/*
 * Handles the filter balloon menu for a DocumentsFragment. Item ids 1000, 1001 and 1002 stand for
 * AnnotationScope ALL, PDFS and NOTES. isItemChecked compares each one with the scope in
 * AppSettings, and a click on one passes it to the fragment's onFilterChanged and then shows the
 * popup's controller. Id 1003 instead resizes the controller's container to the popup layout,
 * binds the controller into it and dismisses it. Both click paths reach the popup through the
 * fragment's Reference, whose get can return null. Every step is null-checked, so a missing popup
 * or controller turns the click into a no-op beyond the filter change.
 */
package app.documents;

import android.view.ViewGroup;

import com.belvirix.flexcilnote.ui.ballonpopup.menu.BallonMenuAdapter;
import com.belvirix.flexcilnote.ui.ballonpopup.menu.DefaultBallonPopupCheckableMenuContainerLayout;

import java.lang.ref.Reference;

import app.filemanager.option.AnnotationScope;
import app.pdf.settings.AppSettings;
import ui.balloon.BalloonMenuController;
import ui.balloon.BalloonMenuView;

public final class BallonMenuItemListener implements BallonMenuAdapter.MenuActionListener {
    public final DocumentsFragment fragment;

    public BallonMenuItemListener(DocumentsFragment documentsFragment) {
        this.fragment = documentsFragment;
    }

    @Override
    public final boolean isItemChecked(int itemID) {
        // Only ids 1000 to 1002 can be checked. For example, with PDFS stored, 1001 returns true
        // while 1000 and 1002 return false.
        if (itemID == 1000) {
            return AnnotationScope.ALL == AppSettings.INSTANCE.getAnnotationScope();
        }
        if (itemID == 1001) {
            return AnnotationScope.PDFS == AppSettings.INSTANCE.getAnnotationScope();
        }
        if (itemID == 1002) {
            return AnnotationScope.NOTES == AppSettings.INSTANCE.getAnnotationScope();
        }
        // Any other id, 1003 included, reports unchecked.
        return false;
    }

    @Override
    public final void onItemClicked(int itemID) {
        ViewGroup selectedContainer = null;
        if (itemID == 1003) {
            Reference reference = this.fragment.getFilterPopupRef();
            if (reference != null) {
                DefaultBallonPopupCheckableMenuContainerLayout defaultBallonPopupCheckableMenuContainerLayout = (DefaultBallonPopupCheckableMenuContainerLayout) reference.get();
                if (defaultBallonPopupCheckableMenuContainerLayout != null) {
                    ViewGroup view;
                    // Without a controller there is no container, so the resize, bind and dismiss
                    // below are all skipped.
                    BalloonMenuController balloonMenuController = defaultBallonPopupCheckableMenuContainerLayout.actionController;
                    if (balloonMenuController != null) {
                        view = balloonMenuController.getContainer();
                    } else {
                        view = null;
                    }
                    ViewGroup.LayoutParams layoutParams;
                    if (view != null) {
                        layoutParams = view.getLayoutParams();
                    } else {
                        layoutParams = null;
                    }
                    // The container takes the popup layout's current laid-out width and then its
                    // height, so the two end up the same size.
                    if (layoutParams != null) {
                        layoutParams.width = defaultBallonPopupCheckableMenuContainerLayout.getWidth();
                    }
                    if (view != null) {
                        layoutParams = view.getLayoutParams();
                    } else {
                        layoutParams = null;
                    }
                    if (layoutParams != null) {
                        layoutParams.height = defaultBallonPopupCheckableMenuContainerLayout.getHeight();
                    }
                    BalloonMenuView balloonMenuView = null;
                    // Only a BalloonMenuView receives the controller; any other ViewGroup is
                    // resized but not bound.
                    if (view instanceof BalloonMenuView) {
                        balloonMenuView = (BalloonMenuView) view;
                    }
                    if (balloonMenuView != null) {
                        balloonMenuView.setBallonMenuActionController(defaultBallonPopupCheckableMenuContainerLayout.actionController);
                    }
                    if (view != null) {
                        // The popup layout records the container before the controller is
                        // dismissed.
                        defaultBallonPopupCheckableMenuContainerLayout.container = view;
                        balloonMenuController = defaultBallonPopupCheckableMenuContainerLayout.actionController;
                        if (balloonMenuController != null) {
                            balloonMenuController.dismiss();
                        }
                        selectedContainer = defaultBallonPopupCheckableMenuContainerLayout.container;
                    }
                }
            }
        } else {
            // An id outside 1000 to 1003 changes no filter but still reaches the show call below.
            if (itemID == 1000) {
                this.fragment.onFilterChanged(AnnotationScope.ALL);
            } else if (itemID == 1001) {
                this.fragment.onFilterChanged(AnnotationScope.PDFS);
            } else if (itemID == 1002) {
                this.fragment.onFilterChanged(AnnotationScope.NOTES);
            }
            Reference reference = this.fragment.getFilterPopupRef();
            if (reference != null) {
                DefaultBallonPopupCheckableMenuContainerLayout defaultBallonPopupCheckableMenuContainerLayout2 = (DefaultBallonPopupCheckableMenuContainerLayout) reference.get();
                if (defaultBallonPopupCheckableMenuContainerLayout2 != null) {
                    BalloonMenuController balloonMenuController2 = defaultBallonPopupCheckableMenuContainerLayout2.actionController;
                    if (balloonMenuController2 != null) {
                        // Show runs only after onFilterChanged has returned.
                        balloonMenuController2.show();
                    }
                }
            }
        }
    }
}
