/*
 * Handles clicks in the viewer settings popup, with the action code given at construction choosing
 * the option. Code 0 opens the pen toolbar management panel, either as a slide-up sheet on compact
 * layouts or by sliding it in over the settings list inside the popup, and then logs an analytics
 * event. The other codes each select one stored viewer option and, only when it changes, notify
 * the layout's listener and refresh the matching buttons. All codes of 4 and above select
 * mirroring presentation mode.
 */
package app.ui.callbacks

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import analytics.AnalyticsTracker
import app.control.ViewMetrics
import app.display.PresentationMode
import app.settings.ConfigManager
import app.viewmode.ColorFilterMode
import app.viewmode.PageLayoutMode
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementLayout
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.WritingViewSettingsLayout

class WritingViewSettingsMenuClickListener(
    val layout: WritingViewSettingsLayout,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                var view: PentoolbarManagementLayout?
                if (ViewMetrics.isCompactLayout()) {
                    // The holder supplies both the popover container and the content view used
                    // below.
                    val holder = layout.slideUpController?.getSlideUpEntry(R.layout.ballon_pentoolbar_management_layout, false)
                    val innerLayout = layout.slideUpController?.getInnerSlideupLayout()
                    innerLayout?.setContentContainerBackgroundResource(R.color.colorTransparent)

                    val container = holder?.popoverContainer
                    val contentView = holder?.contentView

                    view = if (contentView is PentoolbarManagementLayout) contentView else null
                    // When the content is not the management layout, the method returns here, so
                    // nothing is shown and the analytics event below is not logged.
                    if (view == null) {
                        return
                    }
                    // Without a container the panel is neither sized nor shown and gets no
                    // listener, but the analytics event still fires.
                    if (container != null) {
                        view.slideActionController = innerLayout
                        // Both dimensions are set to MATCH_PARENT before the container matches its
                        // content size and the slide-up is shown.
                        val params = view.getLayoutParams()
                        params.width = ViewGroup.LayoutParams.MATCH_PARENT
                        params.height = ViewGroup.LayoutParams.MATCH_PARENT
                        container.matchContentSize()
                        layout.slideUpController?.showContent(container, false, true)
                        // The listener is set after showContent and is the slide-up variant, not
                        // the animation listener used in the popup branch.
                        view.listener = WritingViewSettingsLayout.PentoolbarListener(layout)
                    }
                } else {
                    // A missing or differently typed view leaves pentoolbarManagementLayout null,
                    // so the later let block skips showing it while the settings list is still
                    // hidden.
                    val managementLayout = layout.findViewById<View>(R.id.id_pentoolmanagement_layout)
                    view = if (managementLayout is PentoolbarManagementLayout) managementLayout else null
                    layout.pentoolbarManagementLayout = view
                    view?.listener = WritingViewSettingsLayout.PentoolbarAnimationListener(layout)

                    // The current scroll offset is kept in savedScrollY before the popup scrolls
                    // to the top.
                    layout.savedScrollY = layout.getScrollY()
                    layout.scrollTo(0, 0)

                    layout.containerLayout?.let {
                        // The list starts its slide-left animation and is set GONE in the same
                        // step.
                        it.startAnimation(AnimationUtils.loadAnimation(it.getContext(), R.anim.anim_hideview_slideleft))
                        it.setVisibility(View.GONE)
                    }
                    layout.pentoolbarManagementLayout?.let {
                        // The panel is made visible before its slide-right animation starts.
                        it.setVisibility(View.VISIBLE)
                        it.startAnimation(AnimationUtils.loadAnimation(it.getContext(), R.anim.anim_showview_slideright))
                    }
                }

                // Any exception from the tracker is printed, so the click still completes.
                try {
                    val bundle = Bundle()
                    // The event name and both bundle values are fixed strings; no other case in
                    // this listener logs an event.
                    bundle.putString("stringValue", "func_PentoolManagement")
                    bundle.putString("osValue", "android")
                    AnalyticsTracker.getInstance().logEvent("belvirix_func_event", bundle)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            1 -> {
                // Compares stored integer values, so the night filter is written only when another
                // mode is active.
                if (ConfigManager.instance.getColorFilterModeValue() != ColorFilterMode.NIGHT.value) {
                    ConfigManager.instance.setColorFilterMode(ColorFilterMode.NIGHT)
                    layout.listener?.onColorFilterChanged()
                    layout.updateColorFilterButtons()
                }
            }
            2 -> {
                // Code 2 turns the popup horizontal scroll flag on, notifies with the page gap
                // options and refreshes the page gap buttons.
                if (!ConfigManager.instance.isPopupHorzScroll()) {
                    ConfigManager.instance.setPopupHorzScroll(true)
                    layout.listener?.onPageGapChanged(layout.pageGapOptions)
                    layout.updatePageGapButtons()
                }
            }
            3 -> {
                // The page layout mode is compared as an enum, not by stored integer.
                if (ConfigManager.instance.getPageLayoutMode() != PageLayoutMode.TWO_PAGE) {
                    ConfigManager.instance.setPageLayoutMode(PageLayoutMode.TWO_PAGE)
                    layout.listener?.onPageLayoutChanged(layout.viewerOptions)
                    layout.updatePageLayoutButtons()
                }
            }
            else -> {
                // Every code not matched above lands here.
                if (ConfigManager.instance.getFlxPresentationMode() != PresentationMode.MIRRORING.value) {
                    ConfigManager.instance.setFlxPresentationMode(PresentationMode.MIRRORING.value)
                    layout.listener?.onPresentationModeChanged()
                    layout.updatePresentationModeButtons()
                }
            }
        }
    }
}
