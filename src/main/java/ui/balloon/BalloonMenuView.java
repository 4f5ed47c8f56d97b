/*
 * Implemented by balloon menu content: reports its size and receives its controller.
 */
package ui.balloon;

import android.util.SizeF;

public interface BalloonMenuView {
    SizeF getContentSize();

    void setBallonMenuActionController(BalloonMenuController balloonMenuController);
}
