package app.menu

import analytics.EventLogger
import android.os.Bundle
import android.util.Log
import android.view.ViewConfiguration
import apiholders.ComponentApiHolder
import app.bookmark.AudioBookmarkSync
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenu
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuCreator
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuItem
import com.belvirix.flexcilnote.writingView.belradex.bookmark.SideBookmarkFragment
import componentapi.ComponentApi
import deferred.DeferredValue
import deferred.ValueProvider
import app.dispatch2.DispatchTask
import interop.AnalyticsProxy
import listutils.ListUtils
import logging.DebugFlags
import java.io.File
import okhttp3.Call
import okhttp3.EventListener
import app.dispatch.TaskRunnable
import reports.QueuedReport
import sessions.SessionEvent
import sessions.SessionEvents
import suppliers.ValueSupplier
import tasks.SuccessTaskContinuation
import tasks.Task
import tasks.TaskContinuation
import tasks.TaskFactory
import transport.PayloadTransformer

/**
 * Callback target shared by several listeners; each callback casts [target] to the type it works on.
 */
class MenuActionHandler(
    menuType: Int,
    val target: Any,
) : ValueSupplier, OnItemMenuClickListener, SwipeMenuCreator, EventLogger, TaskContinuation<Any?, Any?>,
    DeferredValue.Handler<Any?>, SuccessTaskContinuation<Any?, Any?>, PayloadTransformer<SessionEvent, ByteArray>,
    EventListener.Factory {

    override fun forwardBundle(bundle: Bundle) {
        (target as AnalyticsProxy).eventLogger.forwardBundle(bundle)
    }

    /**
     * Encodes the event to JSON and returns its UTF-8 bytes, so the logged text and the payload
     * carry the same content.
     */
    override fun apply(t: SessionEvent): ByteArray {
        val json = SessionEvents.SESSION_EVENT_ENCODER.encode(t)
        Log.d("EventGDTLogger", "Session Event: $json")
        val charset = Charsets.UTF_8
        return json.toByteArray(charset)
    }

    /**
     * Stores the provided value in the holder's reference once the provider is ready; a value that
     * is not a ComponentApi fails the cast.
     */
    override fun onProviderReady(event: ValueProvider<Any?>) {
        val holder = target as ComponentApiHolder
        val listener = event.get() as ComponentApi
        holder.reference.set(listener)
    }

    val minFlingVelocity: Any
        get() = (target as ViewConfiguration).scaledMinimumFlingVelocity

    // Every call gets the same listener, as EventListener.Factory { listener } would give.
    override fun create(call: Call): EventListener = target as EventListener

    override fun fetchRemoteConfig(t: Any?): Task<Any?> {
        val response = target as com.google.firebase.remoteconfig.internal.b_2.a_2
        return TaskFactory.forResult(response)
    }

    /**
     * Returns true only when the report was enqueued; the report file is deleted after a
     * successful enqueue, and a failed delete is only warned about.
     */
    override fun onTaskComplete(task: Task<Any?>): Any? {
        if (task.isSuccessful) {
            val report = task.result as QueuedReport
            DebugFlags.DEFAULT.debug("Crashlytics report successfully enqueued to DataTransport: " + report.identifier)
            val reportFile: File = report.reportFile
            // A failed delete leaves the file on disk but does not change the result.
            if (reportFile.delete()) {
                DebugFlags.DEFAULT.debug("Deleted report file: " + reportFile.path)
            } else {
                DebugFlags.DEFAULT.warn("Crashlytics could not delete report file: " + reportFile.path, null)
            }
            return true
        } else {
            Log.w("FirebaseCrashlytics", "Crashlytics report could not be enqueued to DataTransport", task.exception)
            return false
        }
    }

    /**
     * Builds two right-side items, rename then delete, both sized from the same dimension and
     * filling the row height.
     */
    override fun onCreateMenu(leftMenu: SwipeMenu?, rightMenu: SwipeMenu?, position: Int) {
        val fragment = target as SideBookmarkFragment
        val width = fragment.requireContext().resources
            .getDimension(R.dimen.navigation_pdfitem_menuitem_width).toInt()
        val rename = SwipeMenuItem(fragment.context)
            .setBackground(R.color.color_swipemenu_rename_bg)
            .setImage(R.drawable.ic_swipe_menu_rename)
            .setWidth(width)
            .setHeight(-1)
        // The right menu must be non-null here; a null one throws.
        rightMenu!!.addMenuItem(rename)
        val delete = SwipeMenuItem(fragment.context)
            .setBackground(R.color.color_swipemenu_delete_bg)
            .setImage(R.drawable.ic_swipe_menu_trash)
            .setTextColor(-1)
            .setWidth(width)
            .setHeight(-1)
        rightMenu.addMenuItem(delete)
    }

    /**
     * The bridge's position picks the action (0, 1 or 2) and direction is used as the index into
     * the adapter's audio items.
     */
    override fun onItemClick(menuBridge: SwipeMenuBridge?, direction: Int) {
        val layout = target as AudioItemSettingListLayout
        if (menuBridge == null) {
            return
        }
        val position = menuBridge.position
        val adapter = layout.adapter
        // With no adapter or an index out of range, the item is null and the menu still closes but
        // nothing is posted.
        val audioItem: AudioBookmarkSync? = if (adapter != null) {
            ListUtils.itemAtOrNull(direction, adapter.audioItems) as AudioBookmarkSync?
        } else null
        when (position) {
            0 -> {
                menuBridge.smoothCloseMenu()
                audioItem?.let { layout.post(TaskRunnable(layout, 6, it)) }
            }
            1 -> {
                menuBridge.smoothCloseMenu()
                // Posted 200 ms late, after the close animation has had time to start.
                audioItem?.let { layout.postDelayed(androidx.appcompat.app.i_2(layout, 14, it), 200L) }
            }
            2 -> {
                menuBridge.smoothCloseMenu()
                audioItem?.let { layout.postDelayed(DispatchTask(layout, 10, it), 200L) }
            }
        }
    }
}
