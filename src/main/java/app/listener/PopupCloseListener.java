package app.listener;

import android.view.View;

import com.belvirix.flexcilnote.edu.R;

import app.filemanager.option.PrivacyLevel;
import app.settings.ConfigManager;

/**
 * Told when the masking filter popup of the side menu closes after a filter button was tapped.
 */
public interface PopupCloseListener {
    /** The popup closed; the list shows the new filter. */
    void onClose();

    /** Stores the masking filter of the tapped button, then reports the close. */
    default void onPopupClose(View button) {
        int id = button.getId();
        if (id == R.id.id_masking_filter_score_high) {
            ConfigManager.INSTANCE.setMaskingLevel(PrivacyLevel.HIGH);
        } else if (id == R.id.id_masking_filter_score_low) {
            ConfigManager.INSTANCE.setMaskingLevel(PrivacyLevel.LOW);
        } else {
            ConfigManager.INSTANCE.setMaskingLevel(PrivacyLevel.PAGE);
        }
        onClose();
    }
}
