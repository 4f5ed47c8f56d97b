/*
 * Repositions the activity's keyboard menu on every global layout pass so that it follows the
 * visible window area. The Y offset starts from the visible frame height minus the edit-text
 * layout height and is then adjusted by viewer settings. The menu is pinned at x 0 and that
 * offset.
 */
package app.share

import android.graphics.Rect
import android.view.ViewTreeObserver
import app.control.DexMode
import app.control.DrawingResources
import app.control.ViewMetrics
import app.settings.ConfigManager
import com.belvirix.flexcilnote.activities.WritingViewActivity

class KeyboardLayoutListener(val activity: WritingViewActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        val rect = Rect()
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect)
        // For example, a visible frame 1600 px tall with a 120 px layout gives 1480. A 50 px top
        // offset makes it 1430, and a 60 px status bar brings it to 1490.
        var newOffset = (rect.height() - DrawingResources.getEditTextLayoutHeight()).toFloat()
        if (ConfigManager.viewerSettings.useTopPadding()) {
            newOffset -= activity.getWritingFragment()?.getViewTopOffset()?.toFloat() ?: 0.0f
        }
        if (ConfigManager.viewerSettings.isStatusBarVisible()) {
            // Status bar height is added only when the PDF view is not known to be full screen; a
            // missing fragment, view or state counts as not full screen.
            if (activity.getWritingFragment()?.pdfView?.displayState?.isFullScreen != true) {
                newOffset += ViewMetrics.getStatusBarHeight().toFloat()
            }
        }
        if (ConfigManager.viewerSettings.dexModeType == DexMode.NEW_DEX_MODE) {
            if (ConfigManager.viewerSettings.isDexActive) {
                newOffset += ViewMetrics.getFabSize().toFloat()
            }
        }
        // With no keyboard menu the computed offset is discarded.
        activity.getKeyboardMenu()?.let {
            it.setX(0.0f)
            it.setY(newOffset)
        }
    }
}
