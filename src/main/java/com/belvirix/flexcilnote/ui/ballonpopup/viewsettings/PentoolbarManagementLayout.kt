/*
 * A settings panel for the pen toolbar, built in onFinishInflate from
 * ConfigManager.toolModeSettings. It shows the visible tool items in a swipeable, drag-reorderable
 * list and the hidden ones in a plain list. Moving an item hides or shows it through config,
 * reloads both adapters from config, tells PenToolbarListener and resets tool modes. The minus and
 * plus buttons change penCount, clamp it between 1 and the smaller of maxPenCount and PenManager's
 * count, then store it and notify. Touch listeners reach hasPendingUpdate and the main-thread
 * handler through isLayoutReady and longPressHandler.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.viewsettings

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.u_2
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.ClickDispatcher
import callbacks.MenuItemClickListener
import callbacks.RepeatTouchListener
import com.amplifyframework.devmenu.SimplePenClickListener
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.SlideActionController
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeRecyclerView
import dispatch.SwipeMenuFactory
import app.listeners.ItemActionTouchListener
import app.mainui.ViewClickDispatcher
import writing.pen.PenManager
import app.popup3.AudioOptionsView
import app.settings.ConfigManager
import app.control.DrawingResources
import app.share.ClearAllAnnotationsListener
import com.belvirix.flexcilnote.activities.WritingViewActivity

class PentoolbarManagementLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), AudioOptionsView {
    override fun onPopupClosed() {

    }
    /**
     * The visible list's implementation opens and closes its swipe menu; the hidden list has no
     * swipe menu, so its open and close do nothing.
     */
    interface SwipeMenuListener {
        fun onPenSelected(index: Int)
        fun closeSwipeMenu()
        fun onDismissRequested()
        fun openSwipeMenu(index: Int)
    }

    /**
     * onPenCountChanged gets true from the count buttons and false from moves between the lists.
     */
    interface PenToolbarListener {
        fun onPenCountChanged(showWarningIfLocked: Boolean)
        fun onEditRequested()
        fun onEditFinished()
    }

    companion object {
        const val defaultValue = 0
    }

    var slideActionController: SlideActionController? = null
    /**
     * Backing field for isLayoutReady.
     */
    var hasPendingUpdate = false

    var penCountView: TextView? = null
    var penVisibleList: SwipeRecyclerView? = null
    var penGoneList: RecyclerView? = null
    var visibleAdapter: PentoolbarManagementAdapter? = null
    var goneAdapter: PentoolbarManagementAdapter? = null
    var listener: PenToolbarListener? = null

    /**
     * Starting value only; onFinishInflate replaces it with the saved count.
     */
    var penCount = 9
    /**
     * Upper limit for increments, lowered in onFinishInflate when PenManager reports fewer pens.
     */
    var maxPenCount = 30
    /**
     * Tied to the main looper, so repeats posted to it run on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Times the repeat of a held plus or minus button. */
    val longPressHandler: Handler
        get() = handler

    /** Set a second after a plus or minus press; from then on moves repeat the step. */
    var isLayoutReady: Boolean
        get() = hasPendingUpdate
        set(value) {
            hasPendingUpdate = value
        }

    /**
     * For example, with penCount 5, maxPenCount 30 and PenManager at 6, an increment gives min(6,
     * 6) = 6 and a second gives min(6, 7) = 6; a decrement from 1 gives max(1, 0) = 1. The prefix
     * ++ and -- change penCount first, but the assignment overwrites it with the clamped value.
     */
    fun adjustPenCount(increment: Boolean) {
        penCount =
            if (increment) {
                minOf(minOf(maxPenCount, PenManager.getPenCount()), ++penCount)
            } else {
                maxOf(1, --penCount)
            }
        penCountView?.text = penCount.toString()
        // The new count is stored before the listener hears of it, so the listener reads the
        // stored count.
        ConfigManager.toolModeSettings.setVisiblePenCount(penCount)
        listener?.onPenCountChanged(true)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onFinishInflate() {
        super.onFinishInflate()

        findViewById<View>(R.id.ic_back)?.let {
            (it as? ImageButton)?.setOnClickListener(ViewClickDispatcher(27, this))
        }


        val config = ConfigManager.toolModeSettings

        penVisibleList = findViewById<View>(R.id.id_pen_visible_list) as? SwipeRecyclerView
        // swipeMenuCreator is assigned during construction, so it is already set when
        // onFinishInflate runs.
        penVisibleList?.setSwipeMenuCreator(swipeMenuCreator)
        penVisibleList?.setSwipeItemMenuEnabled(false)
        // Menu item clicks go to MenuItemClickListener, which gets the config and this layout.
        penVisibleList?.setOnItemMenuClickListener(MenuItemClickListener(config, this))

        val layoutManager = GridLayoutManager(context, 1)
        penVisibleList?.layoutManager = layoutManager

        penGoneList = findViewById<View>(R.id.id_pen_gone_list) as? RecyclerView

        penGoneList?.layoutManager = GridLayoutManager(context, 1)

        // Adapters
        visibleAdapter = PentoolbarManagementAdapter(context, true)
        // visibleAdapter was assigned on the line above, so the !! cannot fail here.
        val callback = ItemMoveCallback(visibleAdapter!!)
        callback.dragEndListener = PenCountChangeListener()
        // Only the visible list gets a touch helper, so only it can be reordered by dragging.
        ItemTouchHelper(callback).apply {
            attachToRecyclerView(penVisibleList)
        }.also {
            visibleAdapter?.touchHelper = it
        }
        visibleAdapter?.listener = object : SwipeMenuListener {
            // A row's Remove hides the tool as the swipe menu's hide does (BoundCallback): it
            // goes to the front of the gone list, both lists reload and are stored.
            override fun onPenSelected(index: Int) {
                config.hideToolItem(index)
                visibleAdapter?.setItems(config.getVisibleToolItems())
                goneAdapter?.setItems(config.getGoneToolItems())
                listener?.onPenCountChanged(false)
                ConfigManager.resetToolModes()
            }
            override fun closeSwipeMenu() {
                penVisibleList?.smoothCloseMenu()
            }
            override fun onDismissRequested() {
                listener?.onPenCountChanged(false)
            }
            override fun openSwipeMenu(index: Int) {
                penVisibleList?.smoothOpenRightMenu(index)
            }
        }

        goneAdapter = PentoolbarManagementAdapter(context, false)
        val goneListener = object : SwipeMenuListener {
            override fun onPenSelected(index: Int) {
                // The reverse of hiding: the item moves back to the visible list, and the same
                // reload, notify and reset follow.
                config.showToolItem(index)
                visibleAdapter?.setItems(config.getVisibleToolItems())
                goneAdapter?.setItems(config.getGoneToolItems())
                listener?.onPenCountChanged(false)
                ConfigManager.resetToolModes()
            }
            override fun closeSwipeMenu() {
            }
            override fun onDismissRequested() {
                listener?.onPenCountChanged(false)
            }
            override fun openSwipeMenu(index: Int) {
            }
        }
        goneAdapter?.listener = goneListener

        // Both lists are filled from config before the adapters are attached.
        visibleAdapter?.setItems(config.getVisibleToolItems())
        goneAdapter?.setItems(config.getGoneToolItems())

        // Replaces the starting value of 9 with the saved count.
        penCount = config.getVisiblePenCount()
        penVisibleList?.adapter = visibleAdapter
        penGoneList?.adapter = goneAdapter

        (findViewById<View>(R.id.id_pen_minus_btn) as? ImageButton)?.let {
            // Minus uses RepeatTouchListener, while plus uses ItemActionTouchListener with code 2;
            // both receive this layout and their button.
            it.setOnTouchListener(RepeatTouchListener(this, it))
        }

        (findViewById<View>(R.id.id_pen_plus_btn) as? ImageButton)?.let {
            it.setOnTouchListener(ItemActionTouchListener(this, 2, it))
        }

        penCountView = findViewById<View>(R.id.id_pen_count_textview) as? TextView

        // When PenManager's count differs from the saved one and is below maxPenCount, the saved
        // count is limited to PenManager's count and written back, and maxPenCount shrinks to
        // PenManager's count, so later increments cannot pass it.
        if ((PenManager.getPenCount() != penCount) && (PenManager.getPenCount() < maxPenCount)) {
            // For example, a saved 12 with PenManager at 8 and maxPenCount 30 becomes 8, and
            // maxPenCount becomes 8; with PenManager at 40 nothing changes, because 40 is not
            // below 30.
            penCount = minOf(penCount, PenManager.getPenCount())
            config.setVisiblePenCount(penCount)
            maxPenCount = PenManager.getPenCount()
            ConfigManager.resetToolModes()
        }

        // Shows the count after any clamping above.
        penCountView?.text = penCount.toString()

        val btnDeleteAnnotations = findViewById<View>(R.id.id_deleteall_annotations)
        // Asks and clears as the annotation panel's delete-all does for its annotations.
        btnDeleteAnnotations?.setOnClickListener {
            // When the context is not a WritingViewActivity, the click does nothing.
            val activity = context as? WritingViewActivity
            activity?.showActionDialog(
                R.string.side_annotation_delete_annotation_all,
                R.string.clear_all_annotation_caustion_msg,
                null,
                R.string.delete,
                DrawingResources.selectedColorArgb,
                null,
                ClearAllAnnotationsListener(activity)
            )
        }
        val freeBannerView = findViewById<View>(R.id.id_toolmanagement_freebanner)
        // When u_2.g is true, the delete-all button is hidden and the free banner is shown and
        // wired; otherwise the button is shown and the banner hidden.
        if (u_2.g) {
            btnDeleteAnnotations?.visibility = View.GONE
            freeBannerView?.visibility = View.VISIBLE
            freeBannerView?.setOnClickListener(SimplePenClickListener(5))
            val btnGotoTrial = findViewById<View>(R.id.id_btn_goto_trial) as? CardView
            btnGotoTrial?.setOnClickListener(ClickDispatcher(0, this))

        } else {
            btnDeleteAnnotations?.visibility = View.VISIBLE
            freeBannerView?.visibility = View.GONE
        }
    }
    /**
     * Declared last but initialized while the object is constructed, before onFinishInflate reads
     * it.
     */
    val swipeMenuCreator = SwipeMenuFactory(5, this)

}
