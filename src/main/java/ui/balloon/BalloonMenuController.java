/*
 * Lets balloon menu content show, hide or dismiss its menu and reach the container view.
 */
package ui.balloon;

import android.view.ViewGroup;

public interface BalloonMenuController {
    void dismiss();

    ViewGroup getContainer();

    void hide();

    void show();
}
