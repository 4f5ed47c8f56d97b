/*
 * Runs one small UI action chosen by an integer type code, casting obj to the class that code
 * expects. Codes 0 to 10 hide layouts, clear a fling flag, reapply an index, open a toolbar,
 * rebuild the pen list, invoke an action, or stop scrolling and flinging; any other code does
 * nothing. An obj of the wrong class fails the cast, and a null obj fails for every code except 6.
 * Code 3 does not call goToPage directly but launches it in a new coroutine on the main
 * dispatcher.
 */
package app.writing.listeners

import android.util.Log
import android.view.View
import com.belvirix.flexcilnote.writingView.ScaleLockLayout
import com.belvirix.flexcilnote.writingView.gesture.GestureConnectorView
import com.belvirix.flexcilnote.writingView.belradex.SideContainerLayout
import com.belvirix.flexcilnote.writingView.toolbar.WritingToolbarLayout
import com.belvirix.flexcilnote.writingView.toolbar.pentool.PenButtonListView
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupNoneSelectionMenuContainerLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupnote.PopupNoteContainerLayout
import app.popup.listener.SideNavigationFragment
import app.menu.MenuActionDispatcher
import app.action.ActionCallback as ActionListener
import writing.pen.PenManager as PenToolSettings
import drawing.PenItem
import jaldeto.ScrollController
import pdfviewer.AnimationManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class ViewTaskRunnable(val type: Int, val obj: Any?) : java.lang.Runnable {

    override fun run() {
        when (type) {
            0 -> {
                (obj as ScaleLockLayout).setVisibility(View.GONE)
            }
            1 -> {
                (obj as GestureConnectorView).ignoreFlingMoment = false
            }
            2 -> {
                (obj as SideContainerLayout).apply {
                    // Reapplies the layout's own currentIndex to its content container, if the
                    // container exists.
                    contentContainer?.setCurrentIndex(currentIndex)
                }
            }
            3 -> {
                val fragment = obj as SideNavigationFragment
                CoroutineScope(Dispatchers.Main).launch {
                    fragment.goToPage()
                }
            }
            4 -> {
                (obj as WritingToolbarLayout).apply {
                    this.toolbarListener?.onOpen()
                }
            }
            5 -> {
                (obj as PenButtonListView).apply {
                    this.itemListAdapter?.let {
                        val itemList = it.mItemList
                        // The selected index is read before the list is cleared; an adapter item
                        // whose first value equals it moves the selection to that item's new
                        // position, e.g. an item with first 2 at adapter position 0 sets
                        // selectedIndex to 0.
                        val selectedIndex = PenToolSettings.selectedIndex
                        PenToolSettings.getPens().clear()
                        var index = 0

                        // Rebuild the pen list in the adapter's order and keep the selection on the same pen.
                        for (item in itemList) {
                            // If no item matches, selectedIndex keeps its old value even though
                            // the list order may have changed.
                            if ((item.first as Number).toLong().toInt() == selectedIndex) {
                                PenToolSettings.selectedIndex = index
                            }
                            PenToolSettings.getPens().add((item.second as PenItem).copy())
                            index++
                        }
                        PenToolSettings.savePens()
                        // Only listeners whose weak key still holds a view are notified.
                        PenToolSettings.notifyListenersRefresh()
                    }
                }
            }

            6 -> {
                (obj as ActionListener?).apply {
                    this?.onAction()
                }
            }

            7 -> {
                (obj as PopupNoneSelectionMenuContainerLayout).apply {
                    setVisibility(View.GONE)
                }
            }

            8 -> {
                (obj as PopupNoteContainerLayout).apply {
                    loadingProgressLayout?.fadeOutAndHide()
                    // Hides the loading layout and invalidates the popup note view, each only when
                    // present.
                    popupNotePDFView?.invalidate()
                }
            }

            9 -> {
                (obj as ScrollController).apply {
                    endScrolling()
                }
            }

            10 -> {
                (obj as AnimationManager).apply {
                    // stopFling is called only while mFling is set.
                    if (mFling) {
                        Log.d("onFling", "check Stop fling")
                        stopFling()
                    }
                }
            }

        }
    }
}
