/*
 * Opens the backup file selector in a compact settings container once a processing step completes.
 * On completion it finds the file selector view held by the container's slide controller. It gives
 * the selector the backup action name as title and button text, prepares it and links it to the
 * controller's inner slide-up layout. It attaches a selector callback built on the container,
 * clears the inner container background to transparent and installs a slide listener. Finally it
 * shows the selector. Start and dismiss do nothing.
 */
package app.listener;

import android.view.ViewGroup;

import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorCallback;
import com.belvirix.flexcilnote.ui.slideup.FileItemSelectorLayout;
import com.belvirix.flexcilnote.ui.slideup.SettingCompactContainer;
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout;
import com.belvirix.flexcilnote.ui.slideup.SlideUpContentController;

import app.callbacks2.ProcessingResultListener;

public final class SettingCompactBackupListener implements ProcessingResultListener {
    public final SettingCompactContainer container;

    public SettingCompactBackupListener(SettingCompactContainer container) {
        this.container = container;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onComplete() {
        SettingCompactContainer compactContainer = this.container;
        SlideUpContentController controller = compactContainer.slideActionController;
        SlideUpContainerLayout innerLayout = null;
        ViewGroup group = controller != null ? controller.findViewGroup(R.layout.fileitem_selector_layout) : null;
        // If the controller is absent or the found view group is not a file selector, nothing
        // further happens.
        FileItemSelectorLayout fileItemSelectorLayout = group instanceof FileItemSelectorLayout ? (FileItemSelectorLayout) group : null;
        if (fileItemSelectorLayout != null) {
            controller = compactContainer.slideActionController;
            if (controller != null) {
                // The inner layout stays null without a controller, so the background and
                // slide-listener steps are skipped.
                innerLayout = controller.getInnerSlideupLayout();
            }
            fileItemSelectorLayout.setTitleText(R.string.setting_backup_action_name);
            fileItemSelectorLayout.setActionButtonText(R.string.setting_backup_action_name);
            fileItemSelectorLayout.prepareLayout();
            fileItemSelectorLayout.setSlideActionController(innerLayout);
            FileItemSelectorCallback fileItemSelectorCallback = new FileItemSelectorCallback(compactContainer);
            fileItemSelectorLayout.setActionListener(fileItemSelectorCallback);
            if (innerLayout != null) {
                innerLayout.setContentContainerBackgroundResource(R.color.colorTransparent);
            }

            if (innerLayout != null) {
                // This listener fades the container's dim background out when a slide starts and
                // back in when the layout dims.
                SettingCompactSlideListener slideListener = new SettingCompactSlideListener(compactContainer);
                innerLayout.setSlideUpUIStatusListener(slideListener);
            }

            // The controller is read again, and showing is the final step, after every text and
            // listener is set.
            controller = compactContainer.slideActionController;
            if (controller != null) {
                controller.showContent(fileItemSelectorLayout, false, false);
            }
        }

    }

    @Override
    public final void onDismiss() {
    }
}
