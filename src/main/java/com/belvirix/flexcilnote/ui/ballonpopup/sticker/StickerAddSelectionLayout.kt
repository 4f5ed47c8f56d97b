/*
 * Builds the panel for picking a sticker pack. After inflation it finds the add card and its label
 * and routes the cancel and add clicks through dispatchers that carry this view. It then creates a
 * search-mode StickerPackAdapter and fills it asynchronously through StickerAddItemLambda. That
 * adapter is handed to the nested StickerSettingLayout, whose listeners also point back at this
 * view. The owner sets listener and imagePickerProvider from outside.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.activity.ActivityUtils
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.card.MaterialCardView
import app.mainui.ViewClickDispatcher
import app.popup3.AudioOptionsView

class StickerAddSelectionLayout(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs), AudioOptionsView {

    interface SelectionListener {
        fun onCancel()
        fun onSelectionChanged(position: Int, isSelected: Boolean)
    }

    companion object{
        const val ZERO = 0
    }
    var listener: SelectionListener? = null
    var stickerAdapter: StickerPackAdapter? = null
    var addCard: MaterialCardView? = null
    /**
     * -1 stands for no selection. It is copied into the adapter only once, in onFinishInflate, so
     * assigning it later does not reach the adapter through this code.
     */
    var selectedPosition = -1
    var addText: TextView? = null
    var settingLayout: StickerSettingLayout? = null
    var imagePickerProvider: StickerContainerLayout.ImagePickerProviderListener? = null

    override fun onPopupClosed() {

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        addCard = findViewById<MaterialCardView>(R.id.id_selection_stickerpack_add)
        addText = findViewById<TextView>(R.id.id_selection_stickerpack_add_text)

        val cancel = findViewById<RelativeLayout>(
            R.id.id_add_selection_cancle
        )
        cancel?.setOnClickListener(
            ViewClickDispatcher(
                22,
                this,
            )
        )
        addCard?.setOnClickListener(com.amplifyframework.devmenu.SharedClickListener(27, this))
        stickerAdapter = StickerPackAdapter(context)
        stickerAdapter?.searchMode = true
        stickerAdapter?.selectedPosition = selectedPosition
        stickerAdapter?.viewType = 2
        stickerAdapter?.notifyDataSetChanged()
        settingLayout = findViewById<View>(
            R.id.id_setting_container
        ) as? StickerSettingLayout
        // The adapter is emptied and put in search mode again just before the asynchronous load,
        // so that the load is the only thing that fills it.
        stickerAdapter?.clearItems()
        stickerAdapter?.searchMode = true
        val stickerItem = ActivityUtils.createStickerItem()
        // The load runs asynchronously, so the adapter is still empty when it is passed to the
        // setting layout on the next line.
        stickerItem.loadStickerItemsAsync(StickerAddItemLambda(this), true )
        // The !! cannot fail here, because stickerAdapter was assigned a few lines above.
        settingLayout?.setAdapter(stickerAdapter!!)
        // Passing false hides the side-menu title in the nested layout.
        settingLayout?.setSideMenuMode(false)
        settingLayout?.listener =
            StickerAddSelectionListener(this)
        settingLayout?.stickerListener = StickerAddSelectionListener2(this)

        // This replaces the listener set a few lines above. Only StickerSettingAddListener stays
        // attached.
        settingLayout?.listener = StickerSettingAddListener(this)
    }

    fun setOnImagePickerProviderListener(provider: StickerContainerLayout.ImagePickerProviderListener?) {
        imagePickerProvider = provider
    }

}
