/*
 * Handles a click on a lab setting according to its option code. Option 0 decreases the smooth
 * curve on the layout, and any other value selects pen type two.
 */
package app.listener;

import android.view.View;

import com.belvirix.flexcilnote.ui.slideup.SettingLabLayout;

public final class SettingLabClickListener implements View.OnClickListener {
    public final int option;
    public final SettingLabLayout layout;

    public SettingLabClickListener(SettingLabLayout layout, int option) {
        this.option = option;
        this.layout = layout;
    }

    @Override
    public final void onClick(View v) {
        switch(this.option) {
            case 0:
                SettingLabLayout.decreaseSmoothCurve(layout);
                break;
            // Every code other than 0 falls here, so an unexpected option still selects pen type
            // two.
            default:
                SettingLabLayout.selectPenTypeTwo(layout);
        }

    }
}
