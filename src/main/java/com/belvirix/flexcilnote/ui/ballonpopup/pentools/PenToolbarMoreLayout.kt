/*
 * Builds the state of the pen toolbar's overflow panel once, when its layout finishes inflating.
 * Each tool row gets a click listener paired with a small menu id. A row is painted with the
 * selected background when PenManager reports that tool's mode active, and its extra button is
 * shown only for the active tool. Next, the rows whose tool-mode values ConfigManager lists are
 * forced visible, and the lasso, laser and sticky-note icons get their selected state and image.
 * All of this reads PenManager and ConfigManager only in onFinishInflate, so the panel shows the
 * modes current at inflation and the shown code does not refresh it later.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.pentools

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.u_2
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager
import app.control.DrawingResources
import app.drawing.model.ToolMode
import writing.pen.PenManager
import app.popup3.PopupCallback
import app.settings.ConfigManager
import app.sticker.StickerProviderHolder
import cc.MoreToolbarActionListener
import cc.MoreToolbarClickListener
import cc.PenToolActionListener
import cc.ToolMenuLongTapListener
import cc.ToolMenuTapListener

class PenToolbarMoreLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    companion object {
        /**
         * Menu id sent with the shape row and its extra button. Ids are not unique per item: the
         * literals 1, 2 and 0 below are reused by several rows, each paired with a different
         * listener class, so an id alone does not identify a row.
         */
        const val DEFAULT_MENU_ID: Int = 0
    }

    var parentView: View? = null
    var actionListener: PenToolActionListener? = null

    /**
     * Reports a null selection to the parent, but only when the direct parent implements
     * PopupCallback; otherwise the call does nothing.
     */
    fun hideParentPopup() {
        (parent as? PopupCallback)?.onSelect(null)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // Lookups use as?, so a missing view, or one of another type, becomes null, and every
        // later ?. call on it is skipped instead of throwing.
        val triangleMenu = findViewById<View>(R.id.id_shape_menu) as? ViewGroup
        val shapeMoreBtn = findViewById<View>(R.id.id_shape_menu_more) as? ImageView
        val shapeIcon = findViewById<View>(R.id.id_shape_menu_icon) as? ImageView
        // let on a nullable receiver still runs its block, so the null checks sit on each menu?.
        // call inside it.
        triangleMenu.let { menu ->
            menu?.setOnClickListener(MoreToolbarClickListener(this, DEFAULT_MENU_ID))
            // Active shape mode highlights the row and reveals the extra button. Otherwise the row
            // is transparent and the button is GONE, so it takes no space. The rows below follow
            // the same pattern with their own mode checks.
            if (PenManager.isShapeMode()) {
                shapeMoreBtn?.visibility = View.VISIBLE
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
            } else {
                shapeMoreBtn?.visibility = View.GONE
                menu?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
        shapeMoreBtn?.setOnClickListener(ToolMenuLongTapListener(this, DEFAULT_MENU_ID))
        DrawingResources.updateShapeIcon(shapeIcon, false, false)


        val addTextboxMenu = findViewById<View>(R.id.id_addtextbox_menu) as? ViewGroup
        addTextboxMenu.let { menu ->
            menu?.setOnClickListener(MoreToolbarClickListener(this, 1))
            if (PenManager.isTextBoxMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
            } else {
                menu?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        val addGalleryMenu = findViewById<View>(R.id.id_addgallery_menu) as? ViewGroup
        addGalleryMenu.let { menu ->
            menu?.setOnClickListener(MoreToolbarActionListener(this, 1))
            if (PenManager.isAddImageMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
            } else {
                menu?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        val stickerPackMenu = findViewById<View>(R.id.id_stickerpack_menu) as? ViewGroup
        stickerPackMenu.let { menu ->
            menu?.setOnClickListener(ToolMenuTapListener(this, 1))
            if (PenManager.isStickerMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
            } else {
                menu?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        val stickyNoteMenu = findViewById<View>(R.id.id_stickynote_menu) as? ViewGroup
        stickyNoteMenu.let { menu ->
            menu?.setOnClickListener(ToolMenuLongTapListener(this, 1))
            if (PenManager.isStickyNoteMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
            } else {
                menu?.setBackgroundColor(Color.TRANSPARENT)
            }
        }

        // lasso
        val lassoMenu = findViewById<View>(R.id.id_lasso_menu) as? ViewGroup
        val lassoMoreBtn = findViewById<View>(R.id.id_lasso_menu_more) as? ImageView
        lassoMenu.let { menu ->
            if (PenManager.isLasoMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
                lassoMoreBtn?.visibility = View.VISIBLE
            } else {
                menu?.setBackgroundColor(Color.TRANSPARENT)
                lassoMoreBtn?.visibility = View.GONE
            }
        }
        lassoMenu?.setOnClickListener(MoreToolbarClickListener(this, 2))
        lassoMoreBtn?.setOnClickListener(MoreToolbarActionListener(this, 2))



        // laserpoint
        val laserPointMenu = findViewById<View>(R.id.id_laserpoint_menu) as? ViewGroup
        val laserPointMoreBtn = findViewById<View>(R.id.id_laserpoint_more) as? ImageView
        laserPointMenu.let { menu ->
            if (PenManager.isLaserMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
                laserPointMoreBtn?.visibility = View.VISIBLE
            } else {
                laserPointMoreBtn?.visibility = View.GONE
                menu?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
        laserPointMenu?.setOnClickListener(ToolMenuTapListener(this, 2))
        laserPointMoreBtn?.setOnClickListener(ToolMenuLongTapListener(this, 2))


        val eraserMenu = findViewById<View>(R.id.id_eraser_menu) as? ViewGroup
        val eraserMoreBtn = findViewById<View>(R.id.id_eraser_menu_more) as? ImageView
        eraserMenu.let { menu ->
            if (PenManager.isEraserMode()) {
                menu?.setBackgroundColor(resources.getColor(R.color.color_select_bg_pentoolbar_more, null))
                eraserMoreBtn?.visibility = View.VISIBLE
            } else {
                menu?.setBackgroundColor(Color.TRANSPARENT)
                eraserMoreBtn?.visibility = View.GONE
            }
        }
        eraserMenu?.setOnClickListener(MoreToolbarActionListener(this, 0))
        eraserMoreBtn?.setOnClickListener(ToolMenuTapListener(this, 0))

        // Holds the tool-mode values to show. Each listed value forces its row VISIBLE, and rows
        // whose values are absent keep the visibility set by the layout. For example, a list
        // holding only the eraser and laser values makes just those two rows visible here and
        // leaves the rest as inflated.
        val isShowElements = ConfigManager.toolModeSettings.getFilteredGoneToolItems()
        for (index in isShowElements) {
            // Elements are converted with toInt before matching against ToolMode values, and
            // values with no matching branch are ignored.
            when (index.toInt()) {
                ToolMode.toolMode_eraser.value -> { eraserMenu?.visibility = View.VISIBLE }
                ToolMode.toolMode_shape.value -> { triangleMenu?.visibility = View.VISIBLE }
                ToolMode.toolMode_addTextbox.value -> {addTextboxMenu?.visibility = View.VISIBLE }
                ToolMode.toolMode_addImage.value -> { addGalleryMenu?.visibility = View.VISIBLE }
                ToolMode.toolMode_laso.value -> { lassoMenu?.visibility = View.VISIBLE}
                ToolMode.toolMode_laser.value -> { laserPointMenu?.visibility = View.VISIBLE }
                // This is the only branch here that can hide its row. The row is shown only when a
                // new StickerProviderHolder's adapter is a StickerPackManager, and it is set GONE
                // otherwise, even though the config listed it.
                ToolMode.toolMode_sticker.value -> {
                    val adapter = StickerProviderHolder().stickerAdapter
                    if (adapter is StickerPackManager) {
                        stickerPackMenu?.visibility = View.VISIBLE
                    } else {
                        stickerPackMenu?.visibility = View.GONE
                    }
                }
                ToolMode.toolMode_addStickynote.value -> {
                    stickyNoteMenu?.visibility = View.VISIBLE
                }
                else -> { }
            }
        }

        // update by isSelected
        val lassoSelectedBackground = findViewById<View>(R.id.id_lasso_menu_icon)
        // The icon's isSelected follows whether lasso is the current tool, so state-based
        // drawables on it can show the selected look. The else branch clears the state explicitly.
        if (PenManager.getCurrentToolMode() == ToolMode.toolMode_laso) {
            lassoSelectedBackground?.isSelected = true
        } else {
            lassoSelectedBackground?.isSelected = false
        }
        // laserpoint
        val laserpointSelectedIcon = findViewById<View>(R.id.id_laserpoint_icon) as? ImageView
        // The laser icon's image depends on the line-pointer setting: false picks the dot drawable
        // and true the line drawable. Its selected state is set separately below.
        if (!ConfigManager.documentSettings.getSelectingLaserLinePointer()) {
            laserpointSelectedIcon?.setImageResource(R.drawable.ic_menubar_laserpointer_dot_n)
        } else {
            laserpointSelectedIcon?.setImageResource(R.drawable.ic_menubar_laserpointer_n)
        }
        if (PenManager.getCurrentToolMode() == ToolMode.toolMode_laser) {
            laserpointSelectedIcon?.isSelected = true
        } else {
            laserpointSelectedIcon?.isSelected = false
        }

        // sticky note on
        val stickyNoteSelectedIcon = findViewById<View>(R.id.id_stickynote_icon)
        if (PenManager.getCurrentToolMode() == ToolMode.toolMode_addStickynote) {
            stickyNoteSelectedIcon?.isSelected = true
        } else {
            stickyNoteSelectedIcon?.isSelected = false
        }
        // The lock icon is visible when u_2.g is true and GONE when it is false.
        val stickyNoteIcon = findViewById<View>(R.id.id_stickynote_icon_lock)
        if (u_2.g) {
            stickyNoteIcon?.visibility = View.VISIBLE
        } else {
            stickyNoteIcon?.visibility = View.GONE
        }
    }

    /**
     * Looks the shape row up again on each call, so it returns silently if the row is absent.
     * Called after inflation, it overrides both the layout's visibility and the config-driven
     * loop.
     */
    fun setShowTriangleMenu(show: Boolean) {
        val menuItem = findViewById<View>(R.id.id_shape_menu) as? ViewGroup
        menuItem?.visibility = if (show) VISIBLE else GONE
    }
}
