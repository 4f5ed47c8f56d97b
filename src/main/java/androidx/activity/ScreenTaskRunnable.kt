/*
 * Runs one deferred UI step against a single target object, chosen by an integer kind, so one
 * Runnable class can be posted for many screens. run() switches on kind, casts target to the type
 * that kind expects and calls into it: invoking callbacks, dismissing popups, recomputing grid
 * span counts, hiding progress views or resizing layouts. The caller must pair each kind with a
 * target of the matching type, because the casts throw on a mismatch. Any kind not listed falls
 * through to the sticker reload. Kind 10 is the only branch with its own arithmetic, sizing login
 * margins from display and resource measurements.
 */
package androidx.activity

import android.content.Context
import android.content.res.Resources
import android.graphics.BitmapFactory
import android.os.Build
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.android.billingclient.api.Purchase
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.FabMenuLayout
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.ui.DefaultProcessingProgressLayout
import com.belvirix.flexcilnote.ui.GridRecyclerView
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorCustomItemLayout
import com.belvirix.flexcilnote.ui.ballonpopup.documentfragment.DocumentGridFolderItemPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.fontsize.FontSizeSelectorLayout
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.NavPagesAddPageMenuBallonPopupLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerNormalLayout
import com.belvirix.flexcilnote.ui.slideup.popoverstyle.PopoverContentsLayout

import app.control.ViewMetrics
import app.documents.DocsGridListItemAdapter
import app.documents.DocumentsFragment
import app.processing.listener.RecentFavoriteFragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Holds no state beyond the two constructor values, so the same instance can be run repeatedly and
 * repeats the same action each time.
 */
class ScreenTaskRunnable(
        @JvmField val kind: Int,
        @JvmField val target: Any?): Runnable {

    override fun run() {
        when (kind) {
            8 -> {
                // The cast is to a nullable type, so a null target passes and the call is skipped;
                // a non-null target of another type still throws.
                val cb = target as MainActivity.DecorActionCallback?
                cb?.postDecorActionAlt()
            }

            9 -> {
                // This cast throws ClassCastException if target is not a Runnable, and the same
                // holds for every non-nullable cast below.
                val action = target as Runnable
                action.run()
            }

            10 -> {
                // Splits the free vertical space into the top and bottom margins around the login content
                val layout = target as DMCLoginLayout
                // Either view may be missing or of another type. The margin maths below runs only
                // when the container exists and the bottom view is an ImageView; otherwise remains
                // stays 0.
                val main = layout.findViewById<View>(R.id.id_login_container)
                val bottom = layout.findViewById<View>(R.id.id_bottom_image_view)
                val bottomImg = bottom as? ImageView

                // The height source depends on the API level. From R on it reads the system
                // Resources' display metrics; before R it reads the real metrics of the window
                // manager's default display.
                val screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val metrics = Resources.getSystem().displayMetrics
                    metrics.heightPixels
                } else {
                    val metrics = DisplayMetrics()
                    val winMgr = layout.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    winMgr.defaultDisplay.getRealMetrics(metrics)
                    metrics.heightPixels
                }

                // getIdentifier returns 0 when the system dimen is absent, so a missing status bar
                // or navigation bar height counts as 0 pixels.
                val statusBarHeight = run {
                    val resourceId = layout.resources.getIdentifier("status_bar_height", "dimen", "android")
                    if (resourceId > 0)
                        layout.resources.getDimensionPixelSize(resourceId)
                    else 0
                }

                val navigationBarHeight = run {
                    val resourceId = layout.resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (resourceId > 0)
                        layout.resources.getDimensionPixelSize(resourceId)
                    else 0
                }

                var remains = 0f
                if (main != null && bottomImg != null) {
                    val bottomHeight = run {
                        var h_bottom = bottomImg.height

                        // Scales the bottom image to full screen width while keeping the bitmap's
                        // aspect ratio. For example, a 1000x250 bitmap on a 1080-pixel-wide screen
                        // gives 1080 * 0.25 = 270 pixels. If decoding fails or the width is 0, the
                        // view's current height is used instead, which is 0 before layout.
                        val bottomB = BitmapFactory.decodeResource(
                            layout.context.resources,
                            R.mipmap.productlogo_dmclogin_bottom
                        )
                        if ((bottomB != null) && (bottomB.width > 0)) {
                            val bottomHeightR = bottomB.height.toFloat() / bottomB.width.toFloat()
                            h_bottom = (ViewMetrics.screenSize.width * bottomHeightR).toInt()
                            val bottomImgLayoutParam = bottomImg.layoutParams
                            if (bottomImgLayoutParam != null) {
                                bottomImgLayoutParam.height = h_bottom
                            }
                        }

                        h_bottom
                    }

                    // Free space is the screen height minus the container, the bottom image and
                    // both system bars; it is cut into sevenths and clamped at 0. For example,
                    // 2000 - 1000 - 270 - 130 - 100 = 500 gives remains = 500 / 7 ≈ 71.4.
                    val empty = (screenHeight - main.height - bottomHeight - navigationBarHeight - statusBarHeight)
                    remains = Math.max(0f, empty / 7f)
                }

                val top = layout.findViewById<View>(R.id.id_top_margin_view)
                val topTextView = top as? TextView
                val bottom2 = layout.findViewById<View>(R.id.id_bottom_margin_view)
                val bottomTextView = bottom2 as? TextView

                if (topTextView != null) {
                    topTextView.height = remains.toInt()
                    val params = topTextView.layoutParams
                    if (params != null) {
                        // On non-large screens the top margin takes 5 of the 7 parts and the
                        // bottom margin takes 2. With remains 71.4 the top is 357 pixels and the
                        // bottom is 142, together using the free space. Large screens use a fixed
                        // top dimension and no bottom margin.
                        params.height = if (ViewMetrics.isLargeScreen) {
                            layout.context?.resources?.getDimension(R.dimen.dmc_login_window_tmargin)?.toInt()!!
                        } else {
                            (remains * 5f).toInt()
                        }
                    }
                }

                if (bottomTextView != null) {
                    bottomTextView.height = remains.toInt()
                    val bottomLayoutParams = bottomTextView.layoutParams
                    if (bottomLayoutParams != null) {
                        bottomLayoutParams.height = if (ViewMetrics.isLargeScreen) 0 else (remains * 2f).toInt()
                    }
                }

                // One requestLayout after all the height changes lets the new params take effect
                // in a single pass.
                layout.requestLayout()
            }

            12 -> {
                val layout = target as FabMenuLayout

                try {
                    // Stretches the dimmed background and the size container to the menu layout's
                    // current width and height. Null views or params are skipped by the safe
                    // calls, and any exception is printed rather than thrown out of run().
                    layout.dimmedBgView?.layoutParams?.width = layout.width
                    layout.dimmedBgView?.layoutParams?.height = layout.height
                    layout.dimmedBgView?.requestLayout()

                    layout.sizeContainer?.layoutParams?.width = layout.width
                    layout.sizeContainer?.layoutParams?.height = layout.height
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            13 -> {
                // Nothing to do beyond requiring the owner
                target as DocsGridListItemAdapter
            }

            14 -> {
                val layout = target as DocumentsFragment

                // Shows a short toast using the fragment's context.
                Toast.makeText(layout.context, R.string.caustion_msg_copyright_cannot_feature_edit_action, Toast.LENGTH_SHORT).show()
            }

            15 -> {
                val layout = target as RecentFavoriteFragment

                // Nothing happens while the fragment has no grid. Otherwise the span count is
                // recomputed from the grid's current width before the grid is made visible, so it
                // first appears with columns for that width.
                layout.gridListView?.let {
                    it.updateSpanCount(it.width, false)
                    it.visibility = View.VISIBLE
                }
            }

            17 -> {
                // Any Function0 is accepted, and its return value is discarded.
                val onComplete = target as Function0<*>
                onComplete.invoke()
            }

            18 -> {
                val filesNavigation = target as PDFFilesNavigationContainerMain
                filesNavigation.hide(true)
            }

            19 -> {
                // Posted by updateEditUi: the title's padding once the changed bar is laid out
                // (reloading here would post this again, without end).
                val pagesNavigation = target as PDFPagesNavigationLayout
                pagesNavigation.updateTitlePadding()
            }

            22 -> {
                // Hides the view and resets it, then sets alpha back to 1 so it is fully opaque
                // the next time it is shown.
                val defaultProcessingProgressLayout = target as DefaultProcessingProgressLayout
                defaultProcessingProgressLayout.setVisibility(View.GONE)
                defaultProcessingProgressLayout.reset()
                defaultProcessingProgressLayout.alpha = 1f
            }

            23 -> {
                val layout = target as GridRecyclerView
                // Recomputes columns from the grid's current width, passing true where kind 15
                // passes false.
                layout.updateSpanCount(layout.width, true)
            }

            25 -> {
                val layout = target as DocumentGridFolderItemPopupLayout
                // Dismisses through the enclosing balloon container. If the popup's direct parent
                // is not a BallonContentLayout, nothing happens.
                val parentViewGroup = layout.parent as? BallonContentLayout
                parentViewGroup?.dispatchDismiss(null)
            }

            26 -> {
                val layout = target as FontSizeSelectorLayout
                // Follows the same dismissal path as kind 25, here for the font size selector.
                val parentViewGroup = layout.parent as? BallonContentLayout
                parentViewGroup?.dispatchDismiss(null)
            }

            27 -> {
                val layout = target as NavPagesAddPageMenuBallonPopupLayout
                val parentViewGroup = layout.parent as? BallonContentLayout
                // Falls back to a PopoverContentsLayout parent, so this menu can close from either
                // container type; with neither parent it does nothing.
                if (parentViewGroup != null) {
                    parentViewGroup.dispatchDismiss(null)
                } else {
                    val popoverParent = layout.parent as? PopoverContentsLayout
                    popoverParent?.onDismiss()
                }
            }

            28 -> {
                // The cast is to a nullable type, so a null target does nothing.
                val parentViewGroup = target as PopoverContentsLayout?
                parentViewGroup?.onDismiss()
            }

            else -> {
                // Kinds 11, 16, 20, 21, 24 and any other unlisted value reach this branch, so an
                // unexpected kind ends in a StickerNormalLayout cast.
                val layout = target as StickerNormalLayout
                layout.reloadRecentStickers(false)
            }
        }
    }

}
