/*
 * Provides the sticker pack settings panel: a LinearLayout whose folder list is a swipe recycler
 * with a swipe menu, item-menu click handling and an ItemTouchHelper built from
 * StickerItemTouchCallback. onFinishInflate looks up the child views, and setAdapter must run
 * after it. Before inflation the recycler is null, so the adapter and touch helper would not be
 * attached and no error would be raised. Pack selection flows from the adapter's selection
 * listener to stickerListener, and the nested callbacks reload the pack list when a provider
 * operation completes.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.DragEvent
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.activity.ActivityUtils
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import callbacks.CallbackDispatcher
import app.click.ClickDispatcher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import app.menu.MenuActionDispatcher
import billing.SharedListHolder
import app.sticker.StickerProviderHolder

class StickerSettingLayout
    : LinearLayout
{
    var addLockIcon: ImageView? = null
    private var stickersFolderRecycler: SwipeRecyclerView? = null
    private var touchHelper: ItemTouchHelper? = null
    var listener: StickerAddListener? = null
    var recentAdapter: StickerPackAdapter? = null
        private set
    var stickerListener: StickerContainerLayout.StickerEditListener? = null
    private val swipeMenuCreator = MenuActionDispatcher(6, this)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    // Returns true for any non-null event, which tells Android this view wants the rest of the
    // drag sequence; a null event gives false.
    override fun onDragEvent(event: DragEvent?): Boolean {
        event?.also {
            when(it.action) {
            }
        } ?: return false

        return true
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        stickersFolderRecycler = findViewById(R.id.id_stickers_folder_recycler)
        stickersFolderRecycler?.setSwipeMenuCreator(swipeMenuCreator)
        stickersFolderRecycler?.setOnItemMenuClickListener(CallbackDispatcher(3, this))
        addLockIcon = findViewById<View?>(R.id.id_sticker_setting_add_lock) as? ImageView
        SharedListHolder.items
        // The add-lock icon is always hidden once the layout is inflated.
        addLockIcon?.visibility = View.GONE
        (findViewById<View?>(R.id.id_sticker_setting_add_btn) as? LinearLayout)?.apply {
            setOnClickListener(ClickDispatcher(28, this@StickerSettingLayout))
        }
    }

    // Consumes no touches, so they pass on to the parent.
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    // The new adapter is stored first so that the touch callback and selection listener are built
    // around it. Only a different instance gets a new ItemTouchHelper and selection listener;
    // setting the same adapter again just reattaches it and refreshes its rows.
    fun setAdapter(adapter: StickerPackAdapter) {
        val oldAdapter = this.recentAdapter
        this.recentAdapter = adapter

        if(oldAdapter !== adapter) {
            this.stickersFolderRecycler?.setAdapter(adapter)

            val touchHelper = ItemTouchHelper(StickerItemTouchCallback(this.recentAdapter!!))
            // Detaching the previous helper before attaching the new one stops two helpers from
            // handling gestures on the same recycler.
            this.touchHelper?.attachToRecyclerView(null)
            this.touchHelper = touchHelper
            touchHelper.attachToRecyclerView(this.stickersFolderRecycler)

            this.recentAdapter?.selectionListener = object: StickerPackAdapter.ItemSelectionListener {
                override fun onItemSelected(index: Int) {
                    // NO_POSITION means nothing is selected, so the edit buttons are turned off;
                    // onSelectPack is still called in both cases.
                    if(index == RecyclerView.NO_POSITION) {
                        stickerListener?.setButtonsEnabled(false)
                    } else {
                        // The buttons follow the provider's isItemSelectable, which is false in
                        // the base StickerProvider.
                        stickerListener?.setButtonsEnabled(StickerProviderHolder().getStickerAdapter().isItemSelectable(index))
                    }
                    stickerListener?.onSelectPack(index)
                }
            }
        } else {
            this.stickersFolderRecycler?.setAdapter(recentAdapter)
        }
        this.recentAdapter?.notifyDataSetChanged()
    }

    fun setContentAdapter(adapter: StickerAdapter) {
    }

    @SuppressLint("NotifyDataSetChanged")
    fun refreshRecentStickers() {
        // The list is cleared first because the loader appends rows, so reloading without clearing
        // would repeat every pack.
        this.recentAdapter?.clearItems()

        val addItem: (StickerProvider.StickerLayoutData, Boolean) -> Unit = { item, selected ->
            recentAdapter?.addItem(item)
        }
        ActivityUtils.createStickerItem().loadStickerItemsAsync(addItem, false)
    }

    /** Closes the pack settings panel, as a rename request hands over to its popup. */
    fun dismiss() {
        visibility = GONE
    }

    /**
     * Runs when the sticker provider has finished deleting the pack at [index] (the delete is
     * confirmed through the container); the pack list is reloaded so the row goes away.
     */
    class DeleteStickerPackTask(private val layout: StickerSettingLayout, private val index: Int) :
        StickerProvider.Callback2 {
        override fun onComplete() {
            layout.refreshRecentStickers()
        }
    }

    // Renamed because the listener property's own setter already compiles to setListener with the
    // same parameter type, and the two would clash.
    @JvmName("assignListener")
    fun setListener(listener: StickerAddListener) {
        this.listener = listener
    }

    // Renamed to avoid the same clash with the stickerListener property's setter.
    @JvmName("assignStickerListener")
    fun setStickerListener(listener: StickerContainerLayout.StickerEditListener) {
        this.stickerListener = listener
    }

    fun setSideMenuMode(sideMenuMode: Boolean) {
    }

    interface StickerAddListener {
        fun onAddClicked()
    }

    companion object {
        const val DEFAULT_INDEX = 0
    }

    // Runs after a sticker move completes. The provider is told of the move only while an adapter
    // is set, but the pack list reloads either way.
    class CompleteCallback(
        private val view: StickerSettingLayout,
        private val index: Int
    ): StickerProvider.Callback2 {
        override fun onComplete() {
            view.recentAdapter?.let {
                StickerProviderHolder().getStickerAdapter().onStickerMoved(index)
                it.notifyDataSetChanged()
            }
            view.refreshRecentStickers()
        }
    }
}
