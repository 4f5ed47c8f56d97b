/*
 * Handles the overflow-menu items for one page by forwarding each to WritingViewActivity and
 * reporting results to the ScrollGuard. Unlike SideMenuPageActions, rotation explicitly locks the
 * guard before starting and unlocks it in the completion lambda. Duplication reports through a
 * ProcessingResultListener. The nested PageDeleteCallback is a listener that removes one path
 * through deletePages and then notifies the guard.
 */
package app.share

import android.graphics.Rect
import app.action.ActionCallback
import app.callbacks2.ProcessingResultListener
import app.match.StringMatcher
import app.belradex.ScrollGuard
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.sidemenu.SideNavigationMoreMenuLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SideMenuPageEditActions(
    private val activity: WritingViewActivity,
    private val pagePath: String,
    private val pageIndex: Int,
    private val bounds: Rect,
    private val callback: ScrollGuard
) : SideNavigationMoreMenuLayout.OnItemClickListener {
    override fun onAddPage() {
        WritingViewActivity.closePopupMenu(this.activity)
    }
    override fun onDuplicatePage() {
        this.activity.registerListener(object : ActionCallback {
            override fun onAction() {
            }
        })
    }
    override fun onRotatePage() {
        // A new main-dispatcher scope is created for each call, and the message is queued rather
        // than run at once. As a result, lock and rotatePage are called before the progress
        // message is shown.
        CoroutineScope(Dispatchers.Main).launch {
            val progressMessage = R.string.default_progress_msg
            WritingViewActivity.showProgressMessage(activity, progressMessage)
        }
        val callback = this.callback
        // The guard stays locked from here until the completion lambda unlocks it. It is then
        // unlocked before the menu closes and the page change is reported.
        callback.lock()
        this.activity.rotatePage(this.pagePath, this.pageIndex, {
            callback.unlock()
            WritingViewActivity.closePopupMenu(activity)
            callback.notifyPageChanged()
        })
    }
    override fun onAddBookmark() {
        val progressMessage = R.string.progressing_msg_nav_pageedit_duplicate
        WritingViewActivity.showProgressMessage(activity, progressMessage)
        val decorView = this.activity.window.decorView
        // The runnable is queued on the main thread, so it runs after this handler returns. The
        // trailing 0 is passed through unchanged.
        decorView.post(PageMenuRunnable(activity, pagePath, pageIndex, callback, 0))
    }
    override fun onAddOutline() {
        this.activity.showNameDialog(object : StringMatcher {
            override fun matches(newName: String): Boolean {
                // Only the empty string is rejected. Whitespace-only names such as " " pass.
                return newName.length != 0
            }

            override fun reset() {
            }
        }, null)
    }
    override fun onExportPage() {
        val activity = this.activity
        // For pageIndex 3 the duplicate is requested at index 4. The guard hears
        // notifyPagesChanged only when the work completes.
        val index = pageIndex + 1
        activity.duplicatePage(pagePath, index, bounds, object : ProcessingResultListener {
            override fun onStart() {
            }
            override fun onComplete() {
                callback.notifyPagesChanged()
            }
            override fun onDismiss() {
            }
        })
    }
    override fun onDeletePage() {
        val writingFragment = this.activity.writingFragment
        // With no writing fragment, nothing happens.
        if (writingFragment != null) {
            writingFragment.openPagePopupNote(pageIndex)
        }
    }
    override fun onOpenWithPopup() {
        // No callback of this listener acts, so the guard is not notified from here.
        this.activity.deletePage(this.pagePath, this.pageIndex, object :
            ProcessingResultListener {
            override fun onStart() {
            }

            override fun onComplete() {
            }

            override fun onDismiss() {
            }
        })
    }
    override fun onShowSettings() {
        this.activity.showPageSettings(null, null, pageIndex, false, true, null)
    }
    override fun onClose() {
        WritingViewActivity.closePage(this.pageIndex, this.activity, this.pagePath)
    }

    class PageDeleteCallback(
        private val activity: WritingViewActivity,
        private val pagePath: String,
        private val callback: ScrollGuard
    ) : ProcessingResultListener {
        override fun onStart() {
        }
        override fun onComplete() {
            // The path is wrapped as a one-item list for deletePages. notifyPagesChanged follows,
            // because the list of pages changes.
            val list = arrayListOf(this.pagePath)
            this.activity.deletePages(list, null)
            callback.notifyPagesChanged()
        }
        override fun onDismiss() {
        }
    }
}
