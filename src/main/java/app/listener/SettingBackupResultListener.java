/*
 * Opens the backup file selector in the settings slide-up once a processing step completes. On
 * completion it looks up the file selector view held by the settings layout's slide controller. It
 * sets the selector's title and action button to the backup action name, prepares it and links it
 * to the controller's inner slide-up layout. It attaches a confirm listener built on the settings
 * layout and makes the inner container background transparent. Finally it installs a status
 * listener that fades the settings dim background, then shows the selector. Start and dismiss do
 * nothing.
 */
package app.listener;

import android.view.ViewGroup;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingLayout;
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout;
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController;
import com.belvirix.flexcilnote.ui.slideup.UnlinkReferenceConfirmListener;

import app.callbacks2.ProcessingResultListener;

public final class SettingBackupResultListener implements ProcessingResultListener {
    public final SettingLayout layout;

    public SettingBackupResultListener(SettingLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onComplete() {
        SettingLayout settingLayout = this.layout;
        SlideUpContentController controller = settingLayout.slideActionController;
        SlideUpContainerLayout innerLayout = null;
        ViewGroup group = controller != null ? controller.findViewGroup(R.layout.fileitem_selector_layout) : null;
        // A missing controller, or a view group that is not a file selector, makes completion a
        // no-op.
        FileItemSelectorLayout fileItemSelectorLayout = group instanceof FileItemSelectorLayout ? (FileItemSelectorLayout) group : null;
        if (fileItemSelectorLayout != null) {
            controller = settingLayout.slideActionController;
            if (controller != null) {
                // The inner layout stays null without a controller, and each inner-layout step
                // below is then skipped.
                innerLayout = controller.getInnerSlideupLayout();
            }
            fileItemSelectorLayout.setTitleText(R.string.setting_backup_action_name);
            fileItemSelectorLayout.setActionButtonText(R.string.setting_backup_action_name);
            fileItemSelectorLayout.prepareLayout();
            fileItemSelectorLayout.setSlideActionController(innerLayout);
            UnlinkReferenceConfirmListener listener = new UnlinkReferenceConfirmListener(settingLayout);
            fileItemSelectorLayout.setActionListener(listener);
            if (innerLayout != null) {
                innerLayout.setContentContainerBackgroundResource(R.color.colorTransparent);
            }

            if (innerLayout != null) {
                SettingSlideStatusListener listener1 = new SettingSlideStatusListener(settingLayout);
                innerLayout.setSlideUpUIStatusListener(listener1);
            }

            // The controller is read again before showing, and showing comes last so the selector
            // appears with its texts and listeners already in place.
            controller = settingLayout.slideActionController;
            if (controller != null) {
                controller.showContent(fileItemSelectorLayout, false, false);
            }
        }

    }

    @Override
    public final void onDismiss() {
    }


}
