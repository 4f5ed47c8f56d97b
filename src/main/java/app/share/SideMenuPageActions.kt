/*
 * Handles the overflow-menu items for one page, identified by pagePath and pageIndex, by calling
 * WritingViewActivity and reporting back through the ScrollGuard. Rotation and duplication finish
 * asynchronously and notify the guard from a completion lambda or a ProcessingResultListener. The
 * other items call the activity directly and return. The nested PageRemovalCallback is a listener
 * that reloads one path and then notifies the guard.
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

/**
 * Only onExportPage reads bounds, passing it to duplicatePage. The callback guard is told when a
 * single page or the page list changes.
 */
class SideMenuPageActions(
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

        val progressMessage = R.string.default_progress_msg
        WritingViewActivity.showProgressMessage(activity, progressMessage)

        // The completion lambda unlocks the guard and closes the popup menu before calling
        // notifyPageChanged, so the menu is gone before the change is reported.
        activity.rotatePage(pagePath, pageIndex, {
            callback.unlock()
            WritingViewActivity.closePopupMenu(activity)
            callback.notifyPageChanged()
        })

    }
    override fun onAddBookmark() {
        val progressMessage = R.string.progressing_msg_nav_pageedit_duplicate
        WritingViewActivity.showProgressMessage(activity, progressMessage)

        val decorView = this.activity.window.decorView
        // Posting to the decor view defers the work to a later main-thread message, so it runs
        // after this click handler returns and after the progress message has been requested.
        decorView.post(WritingViewRunnable(this.activity, this.pagePath, pageIndex, this.callback))
    }
    override fun onAddOutline() {
        this.activity.addBookmarkCreateDialog(object : StringMatcher {
            // Any name with at least one character passes. "" is rejected, while " " (length 1) is
            // accepted.
            override fun matches(newName: String): Boolean {
                return newName.length != 0
            }

            override fun reset() {
            }
        }, null)
    }
    override fun onExportPage() {

        val activity = this.activity
        // The new page goes into the slot right after this one, so for pageIndex 3 the call
        // receives 4. Only onComplete acts, calling notifyPagesChanged because the page count
        // changes.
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
        // With no writing fragment, this item does nothing.
        if (writingFragment != null) {
            writingFragment.openPagePopupNote(pageIndex)
        }
    }
    override fun onOpenWithPopup() {

        // Every outcome is ignored here, so the guard is not notified from this listener.
        this.activity.deletePage(
            this.pagePath,
            this.pageIndex,
            object : ProcessingResultListener {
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

    /**
     * Once the page at pagePath is duplicated, reloads the pages (pagePath as a one-item list) and
     * tells the guard that the pages changed.
     */
    class PageRemovalCallback(
        private val activity: WritingViewActivity,
        private val pagePath: String,
        private val callback: ScrollGuard
    ) : ProcessingResultListener {
        override fun onStart() {
        }
        /**
         * The single path is wrapped in a one-item list for reloadDocuments, and the guard is
         * notified after that call.
         */
        override fun onComplete() {
            val list = arrayListOf(this.pagePath)
            this.activity.reloadDocuments(list, null)
            this.callback.notifyPagesChanged()
        }
        override fun onDismiss() {
        }
    }
}
