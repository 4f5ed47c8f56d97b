package com.belvirix.flexcilnote

import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.actions.ActionPanel.ActionListener
import app.callback.BaseFileFragment
import app.callback.HostCallbacks
import app.control.DrawingResources
import app.control.ViewMetrics
import app.elvetia.EduElveTiaDownloadFragment
import app.documents.BaseDocumentsFragment
import app.documents.DocsGridListItemAdapter
import app.documents.DocumentsFragment
import app.drawing.model.DocumentRegistry
import app.listeners3.EventListener
import app.mypage.DDayPanel
import app.pdf.PdfProcessingHost
import app.processing.listener.RecentFavoriteFragment
import app.trash.TrashAdapter
import app.trash.TrashFragment
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.floatingactionbutton.FloatingActionButton
import brivotec.ActivityCallbacks
import java.lang.ref.WeakReference

class MainActivity : AppCompatActivity(), EventListener, HostCallbacks, ActionListener, ActivityCallbacks {

    var addFab: FloatingActionButton? = null
    var actionButton: Button? = null
    var actionButton2: Button? = null
    var backButton: ImageButton? = null
    var copyButton: ImageButton? = null
    var moreButton: ImageButton? = null
    var menuButton: ImageButton? = null
    var closeButton: ImageButton? = null

    var defaultToolbarView: View? = null
    var contentView: View? = null
    var docRenameButton: ImageButton? = null
    var docRenameSeparator: View? = null
    var docDuplicateButton: ImageButton? = null

    var docTrashRestoreButton: ImageButton? = null
    var backButton2: ImageButton? = null
    var docTrash2Button: ImageButton? = null
    var logoImage: ImageView? = null
    var downloadAllItemsButton: ImageButton? = null

    var currentFragment: BaseFileFragment? = null

    /**
     * Animates the layout width of targetView from startWidth to endWidth. Both widths and
     * targetView must be set before the animation starts.
     */
    class WidthAnimation : Animation() {
        var startWidth: Int = 0

        var targetView: LinearLayout? = null

        var endWidth: Int = 0

        var widthDelta: Int = 0

        /**
         * The delta is computed once here, so changing endWidth after the animation has been
         * initialized does not change the distance travelled.
         */
        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            widthDelta = endWidth - startWidth
        }

        public override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
            // Linear blend of the two widths. For example, start 100, end 300 and interpolatedTime
            // 0.5 give 100 + (200 * 0.5) = 200. toInt() truncates, so fractional pixels are
            // dropped.
            val newWidth: Int = startWidth + (widthDelta * interpolatedTime).toInt()
            // With no targetView, each frame does nothing.
            this.targetView?.apply {
                // The width is written straight into the existing layout params. requestLayout is
                // needed because changing the params alone does not trigger a new layout pass.
                this.layoutParams.width = newWidth
                this.requestLayout()
            }
        }

        public override fun finalize() {
            super.finalize()
            targetView!!.forceLayout()
        }
    }

    /**
     * The processor is handed over as a WeakReference, so a listener holding it does not keep the
     * PdfProcessor reachable.
     */
    interface DocumentActionListener {
        fun showMessage(title: String, message: String)

        fun onProcessorReady(processor: WeakReference<PdfProcessor>)

        fun onRefresh()

        fun onClose()

        fun canHandleBack(): Boolean

        fun onItemSelected(item: PdfProcessingHost.PdfErrorCode)
    }

    // Shows the toolbar buttons that fit the current fragment and its selection state.
    fun updateToolbarForMode() {
        val titleView = findViewById<TextView>(R.id.navigation_title)

        val titleLayout = findViewById<RelativeLayout>(
            R.id.main_fragment_titlebar_layout
        )

        // This button is hidden on every call. It is shown again only by the download-fragment
        // branch, and only when items are selected.
        downloadAllItemsButton?.visibility = View.GONE

        // A true result here selects the selection-mode toolbar. That toolbar has a Done button
        // and the select-all and selection actions. A false result selects the browsing toolbar.
        val isLocked = hasUnsavedChanges()
        if (isLocked) {
            actionButton2?.visibility = View.VISIBLE

            backButton?.visibility = View.GONE
            copyButton?.visibility = View.GONE
            docTrashRestoreButton?.visibility = View.GONE
            docTrash2Button?.visibility = View.GONE
            moreButton?.visibility = View.GONE
            logoImage?.visibility = View.GONE
            closeButton?.visibility = View.GONE
            menuButton?.visibility = View.GONE

            actionButton?.setText(R.string.done)
            actionButton?.visibility = View.VISIBLE
            val moveButton = findViewById<View>(R.id.id_doc_move) as? ImageButton
            val shareButton = findViewById<View>(R.id.id_doc_share) as? ImageButton
            // Starts permissive. Branches can only clear this flag, and it is applied after the
            // fragment branches, so a false value here hides share even where a branch showed it.
            var shareAllowed = true

            if (currentFragment is DocumentsFragment) {
                val fragment: BaseDocumentsFragment = currentFragment as DocumentsFragment

                moveButton?.visibility = View.VISIBLE
                shareButton?.visibility = View.VISIBLE

                val adapter = fragment.adapter
                // A missing adapter counts as zero selected, which falls through to the unselected
                // toolbar.
                val checkedCount : Int = adapter?.countSelected() ?: 0

                // Sharing is blocked when any selected document has a restricting copyright policy
                adapter?.getSelectedItems()?.let { items ->
                    for (item in items) {
                        // Selected items without a document, such as folders, are skipped and
                        // never block sharing.
                        val doc = item.getDocument() ?: continue

                        // A null policy counts as unrestricted. Only an explicit restricted flag
                        // blocks sharing.
                        val policy = DocumentRegistry.getPolicy(doc.copyright)
                        if (policy?.restricted == true) {
                            shareAllowed = false
                            break
                        }
                    }
                }


                if (checkedCount > 0) {
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    // When every item is selected, the label offers unselect-all. Otherwise it
                    // shows the count, for example 3 of 10 selected formats with 3.
                    if ((adapter?.itemCount ?: 0) == checkedCount) {
                        actionButton2?.setText(R.string.nav_page_unselectall)
                    } else {
                        actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                    }

                    // Rename is offered for exactly one selected item. With several valid
                    // selections, only the separator's visibility depends on edit policy.
                    if (checkedCount == 1) {
                        docRenameButton?.visibility = View.VISIBLE
                        docRenameSeparator?.visibility = View.GONE
                    } else if (fragment.areSelectedItemsValid()) {
                        docRenameButton?.visibility = View.GONE
                        // Any selected document with an editRestricted policy hides the separator.
                        // Items without a document are ignored.
                        var editAllowed = true
                        adapter?.getSelectedItems()?.let { items ->
                            for (item in items) {
                                val doc = item.getDocument() ?: continue

                                val policy = DocumentRegistry.getPolicy(doc.copyright)
                                if (policy?.editRestricted == true) {
                                    editAllowed = false
                                    break
                                }
                            }
                        }
                        if (editAllowed) {
                            docRenameSeparator?.visibility = View.VISIBLE
                        } else {
                            docRenameSeparator?.visibility = View.GONE
                        }
                    } else {
                        docRenameButton?.visibility = View.GONE
                        docRenameSeparator?.visibility = View.GONE
                    }
                    // Sharing a mix of folders and documents is not allowed. The loop stops as
                    // soon as both kinds are seen. An empty selection or a null adapter counts as
                    // not mixed.
                    val isMixed : Boolean = adapter?.getSelectedItems()?.let { items ->
                        var hasFolder = false
                        var hasFile = false
                        for (item in items) {
                            if (item.isDirectory()) hasFolder = true
                            if (item.isDocument()) hasFile = true
                            if (hasFolder && hasFile) break
                        }
                        hasFolder && hasFile
                    } ?: false
                    if (isMixed) {
                        shareButton?.visibility = View.GONE
                    }
                    // Duplicate depends only on areSelectedItemsValid, not on the selected count.
                    if (fragment.areSelectedItemsValid()) {
                        docDuplicateButton?.visibility = View.VISIBLE
                    } else {
                        docDuplicateButton?.visibility = View.GONE
                    }
                    backButton2?.visibility = View.VISIBLE
                    logoImage?.visibility = View.VISIBLE
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
            } else if (currentFragment is TrashFragment) {
                // In trash, every document action is hidden first. Restore and delete are shown
                // again only when something is checked.
                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE
                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                docTrashRestoreButton?.visibility = View.GONE
                backButton2?.visibility = View.GONE
                docTrash2Button?.visibility = View.GONE
                logoImage?.visibility = View.GONE


                // Trash counts with countChecked, while the document lists use countSelected.
                val adapter: TrashAdapter? = (currentFragment as TrashFragment).adapter
                val checkedCount: Int = adapter?.countChecked() ?: 0

                if (checkedCount > 0) {
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    if ((adapter?.itemCount ?: 0) == checkedCount) {
                        actionButton2?.setText(R.string.nav_page_unselectall)
                    } else {
                        actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                    }

                    docTrashRestoreButton?.visibility = View.VISIBLE
                    docTrash2Button?.visibility = View.VISIBLE
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
            } else if (currentFragment is RecentFavoriteFragment) {
                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE
                logoImage?.visibility = View.GONE

                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                val adapter: DocsGridListItemAdapter? =
                    (currentFragment as RecentFavoriteFragment).adapter
                val checkedCount: Int = adapter?.countSelected() ?: 0

                if (checkedCount > 0) {
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    if ((adapter?.itemCount ?: 0) == checkedCount) {
                        actionButton2?.setText(R.string.nav_page_unselectall)
                    } else {
                        actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                    }

                    docRenameButton?.visibility = View.GONE
                    docRenameSeparator?.visibility = View.GONE
                    docDuplicateButton?.visibility = View.GONE
                    backButton2?.visibility = View.VISIBLE
                    logoImage?.visibility = View.VISIBLE
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
            } else if (currentFragment is EduElveTiaDownloadFragment) {
                menuButton?.visibility = View.GONE
                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE

                val adapter: EduElveTiaDownloadListLayout? =
                    (currentFragment as? EduElveTiaDownloadFragment)?.downloadListLayout
                val checkedCount: Int = adapter?.getSelectedItemCount() ?: 0

                // This branch has no unselect-all label. The count format is used even when every
                // item is selected.
                if (checkedCount > 0) {
                    downloadAllItemsButton?.visibility = View.VISIBLE
                    titleView?.visibility = View.GONE
                    defaultToolbarView?.visibility = View.GONE
                    contentView?.visibility = View.VISIBLE

                    actionButton2?.setCompoundDrawables(DrawingResources.checkedIcon, null, null, null)
                    actionButton2?.text = String.format(DrawingResources.selectedCountFormat, checkedCount)
                } else {
                    titleView?.visibility = View.VISIBLE
                    defaultToolbarView?.visibility = View.VISIBLE
                    contentView?.visibility = View.GONE
                    backButton2?.visibility = View.GONE

                    actionButton2?.setCompoundDrawables(DrawingResources.uncheckedIcon, null, null, null)
                    actionButton2?.setText(R.string.nav_page_selectall)
                }
                // Share is always hidden for the download list, even though its selection toolbar
                // is shown.
                shareAllowed = false
            } else if (currentFragment is DDayPanel) {
                menuButton?.visibility = View.GONE
                moveButton?.visibility = View.GONE
                shareButton?.visibility = View.GONE

                docRenameButton?.visibility = View.GONE
                docRenameSeparator?.visibility = View.GONE
                docDuplicateButton?.visibility = View.GONE
                closeButton?.visibility = View.GONE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
                shareAllowed = false
            } else {
                titleView?.visibility = View.VISIBLE
                defaultToolbarView?.visibility = View.VISIBLE
                contentView?.visibility = View.GONE

                actionButton2?.visibility = View.GONE

                closeButton?.setImageResource(R.drawable.ic_nav_filecheck)
                closeButton?.visibility = View.VISIBLE

                menuButton?.visibility = View.VISIBLE
            }

            // This runs after the fragment branches, so a restricted policy or a mixed selection
            // wins over any branch that showed the share button.
            if (shareAllowed.not()) {
                shareButton?.visibility = View.GONE
            }
            // On small screens the title is always dropped in selection mode. This must come after
            // the branches because they may have made it visible.
            if (!ViewMetrics.isLargeScreen) {
                titleView?.visibility = View.GONE
            }
        } else {
            titleView?.visibility = View.VISIBLE
            defaultToolbarView?.visibility = View.VISIBLE
            contentView?.visibility = View.GONE

            actionButton2?.visibility = View.GONE
            actionButton?.visibility = View.GONE

            // Outside selection mode, trash offers its edit entry and menus only when it has
            // items. An empty trash hides them all.
            if (currentFragment is TrashFragment) {
                val adapter: TrashAdapter? = (currentFragment as TrashFragment).adapter
                val itemCount: Int = adapter?.itemCount ?: 0
                if (itemCount > 0) {
                    closeButton?.setImageResource(R.drawable.ic_edit_trash)
                    closeButton?.visibility = View.VISIBLE
                    menuButton?.visibility = View.VISIBLE
                    backButton?.visibility = View.VISIBLE
                    copyButton?.visibility = View.GONE
                    moreButton?.visibility = View.VISIBLE
                } else {
                    closeButton?.visibility = View.GONE
                    moreButton?.visibility = View.GONE
                    backButton?.visibility = View.GONE
                    copyButton?.visibility = View.GONE
                    menuButton?.visibility = View.GONE
                }
            } else if (currentFragment is RecentFavoriteFragment) {
                val fragment: RecentFavoriteFragment = (currentFragment as RecentFavoriteFragment)
                // Tab 0 uses the recent edit icon. Any other tab value uses the favorite icon.
                if (fragment.currentTab == 0) {
                    closeButton?.setImageResource(R.drawable.ic_edit_recent)
                } else {
                    closeButton?.setImageResource(R.drawable.ic_edit_favorite)
                }
                closeButton?.visibility = View.VISIBLE
                menuButton?.visibility = View.VISIBLE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.VISIBLE
                moreButton?.visibility = View.GONE
            } else if (currentFragment is EduElveTiaDownloadFragment) {
                closeButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                menuButton?.visibility = View.GONE
            } else if (currentFragment is DDayPanel) {
                closeButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                menuButton?.visibility = View.GONE
            } else {
                closeButton?.setImageResource(R.drawable.ic_edit_document)
                closeButton?.visibility = View.VISIBLE
                menuButton?.visibility = View.VISIBLE
                backButton?.visibility = View.GONE
                copyButton?.visibility = View.GONE
                moreButton?.visibility = View.GONE
            }
        }
        // The add button is hidden for the download list and the D-day panel in both modes. Every
        // other fragment, including none, shows it.
        var showAddFab = if (currentFragment is EduElveTiaDownloadFragment) {
            false
        } else if (currentFragment is DDayPanel) {
            false
        } else {
            true
        }
        addFab?.visibility = if (showAddFab) View.VISIBLE else View.GONE

        // This runs last in both modes, after all visibility changes above.
        updateLockUIStatus()
    }

}
