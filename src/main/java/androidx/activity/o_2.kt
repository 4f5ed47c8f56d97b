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

import androidx.fragment.app.g0_2

import com.android.billingclient.api.Purchase
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCLoginLayout
import com.belvirix.flexcilnote.derivedproduct.education.ui.EducationIntroView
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

import display.ScreenInfo
import entitlement.EntitlementState
import entitlement.PurchasedProducts
import filegrid.FileGridPanel
import filelist.FileListPanel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import notice.NoticeManager
import palette.ColorEditMode
import plans.AcknowledgePurchaseJob
import plans.NavigationPlansPage
import styles.StyleListPanel
import styles.UserStyleFragment

class o_2(
        @JvmField val a: Int,
        @JvmField val b: Any?): Runnable {

    override fun run() {
        when (a) {
            4 -> {
                g0_2.c(4, b as ArrayList<*>)
            }

            8 -> {
                val cb = b as MainActivity.DecorActionCallback?
                NoticeManager.Pending.dispatch()
                cb?.postDecorActionAlt()
            }

            9 -> {
                val action = b as Runnable
                action.run()
            }

            10 -> {
                // Splits the free vertical space into the top and bottom margins around the login content
                val v = b as DMCLoginLayout
                val main = v.findViewById<View>(R.id.id_login_container)
                val bottom = v.findViewById<View>(R.id.id_bottom_image_view)
                val bottomImg = bottom as? ImageView

                val screenHeight = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val metrics = Resources.getSystem().displayMetrics
                    metrics.heightPixels
                } else {
                    val metrics = DisplayMetrics()
                    val winMgr = v.context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
                    winMgr.defaultDisplay.getRealMetrics(metrics)
                    metrics.heightPixels
                }

                val statusBarHeight = run {
                    val resourceId = v.resources.getIdentifier("status_bar_height", "dimen", "android")
                    if (resourceId > 0)
                        v.resources.getDimensionPixelSize(resourceId)
                    else 0
                }

                val navigationBarHeight = run {
                    val resourceId = v.resources.getIdentifier("navigation_bar_height", "dimen", "android")
                    if (resourceId > 0)
                        v.resources.getDimensionPixelSize(resourceId)
                    else 0
                }

                var remains = 0f
                if (main != null && bottomImg != null) {
                    val bottomHeight = run {
                        var h_bottom = bottomImg.height

                        val bottomB = BitmapFactory.decodeResource(
                            v.context.resources,
                            R.mipmap.productlogo_dmclogin_bottom
                        )
                        if ((bottomB != null) && (bottomB.width > 0)) {
                            val bottomHeightR = bottomB.height.toFloat() / bottomB.width.toFloat()
                            h_bottom = (ScreenInfo.screenSize.width * bottomHeightR).toInt()
                            val bottomImgLayoutParam = bottomImg.layoutParams
                            if (bottomImgLayoutParam != null) {
                                bottomImgLayoutParam.height = h_bottom
                            }
                        }

                        h_bottom
                    }

                    val empty = (screenHeight - main.height - bottomHeight - navigationBarHeight - statusBarHeight)
                    remains = Math.max(0f, empty / 7f)
                }

                val top = v.findViewById<View>(R.id.id_top_margin_view)
                val topTextView = top as? TextView
                val bottom2 = v.findViewById<View>(R.id.id_bottom_margin_view)
                val bottomTextView = bottom2 as? TextView

                if (topTextView != null) {
                    topTextView.height = remains.toInt()
                    val params = topTextView.layoutParams
                    if (params != null) {
                        params.height = if (ScreenInfo.isLargeScreen()) {
                            v.context?.resources?.getDimension(R.dimen.dmc_login_window_tmargin)?.toInt()!!
                        } else {
                            (remains * 5f).toInt()
                        }
                    }
                }

                if (bottomTextView != null) {
                    bottomTextView.height = remains.toInt()
                    val bottomLayoutParams = bottomTextView.layoutParams
                    if (bottomLayoutParams != null) {
                        bottomLayoutParams.height = if (ScreenInfo.isLargeScreen()) 0 else (remains * 2f).toInt()
                    }
                }

                v.requestLayout()
            }

            11 -> {
                val layout = b as EducationIntroView
                val listener = layout.listener
                listener?.onPosted()
            }

            12 -> {
                val layout = b as FabMenuLayout

                try {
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
                b as StyleListPanel
            }

            14 -> {
                val layout = b as UserStyleFragment

                Toast.makeText(layout.context, R.string.caustion_msg_copyright_cannot_feature_edit_action, Toast.LENGTH_SHORT).show()
            }

            15 -> {
                val layout = b as FileListPanel

                layout.gridListView?.let {
                    it.relayoutItems(it.width, false)
                    it.visibility = View.VISIBLE
                }
            }

            16 -> {
                val layout = b as FileGridPanel

                layout.gridListView?.let {
                    it.relayoutItems(it.width, false)
                    layout.itemAdapter?.refresh()
                    layout.onGridRefreshed()
                }
            }

            17 -> {
                val onComplete = b as Function0<*>
                onComplete.invoke()
            }

            18 -> {
                val filesNavigation = b as PDFFilesNavigationContainerMain
                filesNavigation.hide(true)
            }

            19 -> {
                val pagesNavigation = b as PDFPagesNavigationLayout
                pagesNavigation.refreshPages()
            }

            20 -> {
                // The owning instance is never available on this path
                i_2.u(b)
                throw NullPointerException()
            }

            21 -> {
                val navigationPlansPage = b as NavigationPlansPage
                val purchases = navigationPlansPage.purchases

                if (purchases.isNotEmpty()) {
                    val purchase = purchases[0]
                    val context = navigationPlansPage.appContext
                    if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
                        if (!purchase.isAcknowledged) {
                            CoroutineScope(Dispatchers.IO).launch(block = AcknowledgePurchaseJob(purchase, navigationPlansPage, null))
                        }
                        try {
                            val productId = purchase.skus.firstOrNull()
                            val purchaseToken: String = purchase.purchaseToken

                            if (productId != null) {
                                val productIds = PurchasedProducts.productIds
                                if (!productIds.contains(productId)) {
                                    productIds.add(productId)
                                }
                            }

                            EntitlementState.setEntitled(context, true)
                            purchases.clear()

                            androidx.appcompat.app.u_2.g = false
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            22 -> {
                val defaultProcessingProgressLayout = b as DefaultProcessingProgressLayout
                defaultProcessingProgressLayout.setVisibility(View.GONE)
                defaultProcessingProgressLayout.release()
                defaultProcessingProgressLayout.alpha = 1f
            }

            23 -> {
                val layout = b as GridRecyclerView
                layout.relayoutGrid(layout.width, true)
            }

            24 -> {
                val layout = b as ColorCustomItemLayout
                layout.editMode = ColorEditMode.NONE
            }

            25 -> {
                val layout = b as DocumentGridFolderItemPopupLayout
                val parentViewGroup = layout.parent as? BallonContentLayout
                parentViewGroup?.dismissPopup(null)
            }

            26 -> {
                val layout = b as FontSizeSelectorLayout
                val parentViewGroup = layout.parent as? BallonContentLayout
                parentViewGroup?.dismissPopup(null)
            }

            27 -> {
                val layout = b as NavPagesAddPageMenuBallonPopupLayout
                val parentViewGroup = layout.parent as? BallonContentLayout
                if (parentViewGroup != null) {
                    parentViewGroup.dismissPopup(null)
                } else {
                    val popoverParent = layout.parent as? PopoverContentsLayout
                    popoverParent?.dismissPopover(null)
                }
            }

            28 -> {
                val parentViewGroup = b as PopoverContentsLayout?
                parentViewGroup?.dismissPopover(null)
            }

            else -> {
                val layout = b as StickerNormalLayout
                layout.reloadStickers()
            }
        }
    }

}
