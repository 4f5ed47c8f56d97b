package com.belvirix.flexcilnote

import actions.ActionSource
import android.graphics.Typeface
import android.util.SizeF
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.callback.BaseFileFragment
import app.callback.Lifecycle
import app.cloudsync.WritingHost
import com.belvirix.androidpdfium.PdfProcessor
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.sidemenu.SideMenuLayout
import com.belvirix.flexcilnote.ui.modalpopup.ModalPopupContainerLayout
import com.belvirix.flexcilnote.ui.slideup.FolderEditLayout
import app.control.ViewMetrics
import app.elvetia.EduElveTiaDownloadFragment
import app.document.core.DocumentManager
import app.documents.DocumentsFragment
import app.fileimport.GalleryPicker
import java.lang.ref.WeakReference
import app.listeners3.EventListener
import app.mainui.FragmentType
import app.mainui.LifecycleLogObserver
import mypage.MyPageFragment
import app.pdfpicker.FileImportListener
import app.pdfpicker.PdfFilePicker
import pdfprocessing.PdfProcessingHost
import app.processing.listener.RecentFavoriteFragment
import brivotec.ActivityCallbacks
import app.trash.TrashFragment

class MainActivity : AppCompatActivity(), WritingHost, EventListener, ActionSource.ActionListener, ActivityCallbacks {

    val navigationState = LifecycleLogObserver()
    var fragmentCache: SparseArray<BaseFileFragment>? = null
    var currentFragment: BaseFileFragment? = null
    var sideMenuLayout: SideMenuLayout? = null
    var modalPopupContainer: ModalPopupContainerLayout? = null
    var activityResultListener: PdfFilePicker? = null
    var activityResultHandler: GalleryPicker? = null
    var contentView: View? = null
    var copyButton: ImageButton? = null
    var hasPendingRefresh = false

    fun showPopup(listener: FileImportListener, fileFilter: Boolean) {
        // The picker is created once and then reused; later calls only swap the listener, so
        // results go to the most recent caller.
        if (activityResultListener == null) {
            activityResultListener = PdfFilePicker(this, listener)
        } else {
            activityResultListener?.setListener(listener)
        }
        activityResultListener?.pickFiles(fileFilter)
    }

    fun showFolderEditor(folderKey: String?) {
        // If the inflated slide-up view is not a FolderEditLayout, nothing is shown.
        val slideUpView = getSlideUpView(R.layout.filem_edit_folder_layout)
        val folderEditLayout = slideUpView as? FolderEditLayout
        folderEditLayout?.let { layout ->
            layout.editingFolderKey = folderKey
            layout.setActionListener(object : FolderEditLayout.FolderEditListener {
                override fun onConfirm(itemType: Int, name: String) {
                    // Selection mode is turned off only when hasUnsavedChanges() is true.
                    if (hasUnsavedChanges()) {
                        setItemSelectionMode(false)
                    }
                    val currentFrag = currentFragment
                    val documentsFrag = currentFrag as? DocumentsFragment
                    // The create or rename only happens while a DocumentsFragment is showing;
                    // otherwise confirming does nothing.
                    if (documentsFrag != null) {
                        // A non-null folderKey renames that item. A null one creates a new item
                        // inside DocumentsFragment.currentFileKey.
                        if (folderKey != null) {
                            DocumentManager.renameFileItem(itemType, folderKey, name)
                        } else {
                            DocumentManager.createFileItem(DocumentsFragment.currentFileKey, itemType, name, null, true)
                        }
                        // The current folder's view is refreshed after the change so the new or
                        // renamed item appears.
                        documentsFrag.updateItemView(DocumentsFragment.currentFileKey, false)
                        updateToolbarForMode()
                    }
                }

                override fun onCancel() {
                }
            })
            showSlideUpView(layout, true)
        }
    }

    fun switchFragment(fragmentType: FragmentType, animate: Boolean) {
        setItemSelectionMode(false)
        val typeValue = fragmentType.value
        // Throws if fragmentCache has not been created before the first switch.
        val cache = fragmentCache!!
        // Fragments are cached by fragmentType.value, so each type is created and given its
        // callbacks once and reused on later switches. FRAGMENT_FILES and FRAGMENT_DOCS both build
        // a DocumentsFragment, but as separate cached instances.
        var fragment = cache.get(typeValue)
        if (fragment == null) {
            fragment = when (fragmentType) {
                FragmentType.FRAGMENT_FILES -> DocumentsFragment()
                FragmentType.FRAGMENT_RECENT_FAVORITE -> RecentFavoriteFragment()
                FragmentType.FRAGMENT_DOCS -> DocumentsFragment()
                FragmentType.FRAGMENT_TRASH -> TrashFragment()
                FragmentType.FRAGMENT_MYPAGE -> {
                    val myPageFragment = MyPageFragment()
                    myPageFragment.setCallback(EducationPopupListener())
                    myPageFragment
                }
                FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD -> EduElveTiaDownloadFragment()
            }
            fragment.setListener(FragmentCallbacks())
            cache.put(typeValue, fragment)
        }
        val oldFragment = currentFragment
        val fragmentManager = supportFragmentManager
        val transaction = fragmentManager.beginTransaction()
        // The fade runs only when replacing an existing fragment, so the first fragment appears
        // without animation; the pop animations are 0, so popping back has none.
        if (animate && oldFragment != null) {
            transaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out, 0, 0)
        }
        transaction.replace(R.id.content_fragment, fragment, null)
        // Unlike commit(), this does not throw if the activity state is already saved, but the
        // change can then be lost on restore. The commit itself runs later, while currentFragment
        // is updated at once.
        transaction.commitAllowingStateLoss()
        currentFragment = fragment
        // Selection mode is cleared both before and after currentFragment changes.
        setItemSelectionMode(false)
        val layout = sideMenuLayout
        if (layout != null) {
            // Highlight the side menu entry that belongs to the shown fragment
            val missingDocBtn: View? = layout.findViewById(R.id.id_fragment_document_btn)
            val missingDocTextView = layout.findViewById<View>(R.id.id_fragment_document_tv) as? TextView
            val missingTrashBtn: View? = layout.findViewById(R.id.id_fragment_trash_btn)
            val missingTrashTextView = layout.findViewById<View>(R.id.id_fragment_trash_tv) as? TextView
            val missingFilesBtn: View? = layout.findViewById(R.id.id_fragment_files_btn)
            val missingEduElveTiaBtn: View? = layout.findViewById(R.id.id_digital_template_btn)
            val missingEduElveTiaTextView = layout.findViewById<View>(R.id.id_digital_template_tv) as? TextView
            val missingMypageBtn: View? = layout.findViewById(R.id.id_fragment_mypage_btn)
            val missingMypageTextView = layout.findViewById<View>(R.id.id_fragment_mypage_tv) as? TextView
            val missingShowAllBtn = layout.findViewById<View>(R.id.id_shortcut_showall_tv) as? TextView
            val missingSettingsButton: View? = layout.findViewById(R.id.id_sidemenu_setting_btn)
            val missingSettingsTextView = layout.findViewById<View>(R.id.id_sidemenu_setting_tv) as? TextView

            val isDocSelected = fragmentType == FragmentType.FRAGMENT_DOCS
            missingDocBtn?.setSelected(isDocSelected)
            // Text size unit 0 is TypedValue.COMPLEX_UNIT_PX, so selectedTextSize and textSize are
            // raw pixels.
            if (missingDocBtn?.isSelected() == true) {
                (missingDocBtn as? Button)?.setTextSize(0, layout.selectedTextSize)
                (missingDocBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingDocTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_docbutton_text_mobile_sel, null))
            } else {
                (missingDocBtn as? Button)?.setTextSize(0, layout.textSize)
                (missingDocBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingDocTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            // Visibility 0 is View.VISIBLE.
            missingTrashBtn?.setVisibility(0)
            val isTrashSelected = fragmentType == FragmentType.FRAGMENT_TRASH
            missingTrashBtn?.setSelected(isTrashSelected)
            if (missingTrashBtn?.isSelected() == true) {
                (missingTrashBtn as? Button)?.setTextSize(0, layout.selectedTextSize)
                (missingTrashBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingTrashTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_trashbutton_text_mobile_sel, null))
            } else {
                (missingTrashBtn as? Button)?.setTextSize(0, layout.textSize)
                (missingTrashBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingTrashTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            missingFilesBtn?.setVisibility(0)
            val isFilesSelected = fragmentType == FragmentType.FRAGMENT_FILES
            missingFilesBtn?.setSelected(isFilesSelected)
            // Both branches set the same icon and text color; only the text size differs with
            // selection.
            if (missingFilesBtn?.isSelected() == true) {
                (missingFilesBtn as? Button)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.connection_files, 0, 0, 0)
                (missingFilesBtn as? Button)?.setTextSize(0, layout.selectedTextSize)
                (missingFilesBtn as? Button)?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_button_text, null))
            } else {
                (missingFilesBtn as? Button)?.setCompoundDrawablesWithIntrinsicBounds(R.drawable.connection_files, 0, 0, 0)
                (missingFilesBtn as? Button)?.setTextSize(0, layout.textSize)
                (missingFilesBtn as? Button)?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_button_text, null))
            }

            val isEduElveTiaSel = fragmentType == FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD
            missingEduElveTiaBtn?.setSelected(isEduElveTiaSel)
            if (missingEduElveTiaBtn?.isSelected() == true) {
                (missingEduElveTiaBtn as? Button)?.setTextSize(0, layout.selectedTextSize)
                (missingEduElveTiaBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingEduElveTiaTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_edu_elvetia_button_text_mobile_sel, null))
            } else {
                (missingEduElveTiaBtn as? Button)?.setTextSize(0, layout.textSize)
                (missingEduElveTiaBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingEduElveTiaTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            val isMypageSelected = fragmentType == FragmentType.FRAGMENT_MYPAGE
            missingMypageBtn?.setSelected(isMypageSelected)
            if (missingMypageBtn?.isSelected() == true) {
                (missingMypageBtn as? Button)?.setTextSize(0, layout.selectedTextSize)
                (missingMypageBtn as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                missingMypageTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_edu_mypage_button_text_mobile_sel, null))
            } else {
                (missingMypageBtn as? Button)?.setTextSize(0, layout.textSize)
                (missingMypageBtn as? Button)?.setTypeface(Typeface.DEFAULT)
                missingMypageTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
            }

            // The recent and settings entries are only restyled in the compact layout.
            if (ViewMetrics.isCompactLayout()) {
                val recentBtn = layout.showAllButton
                val isRecentSel = fragmentType == FragmentType.FRAGMENT_RECENT_FAVORITE
                recentBtn?.setSelected(isRecentSel)
                if (recentBtn?.isSelected() == true) {
                    missingShowAllBtn?.setTextColor(layout.resources.getColor(R.color.colorFileManager_recentbtn_text_mobile_sel, null))
                } else {
                    missingShowAllBtn?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
                }

                val isSettingsSel = fragmentType == FragmentType.FRAGMENT_EDU_DIGITALCONTENTDOWNLOAD
                missingSettingsButton?.setSelected(isSettingsSel)
                if (missingSettingsButton?.isSelected() == true) {
                    (missingSettingsButton as? Button)?.setTextSize(0, layout.selectedTextSize)
                    (missingSettingsButton as? Button)?.setTypeface(Typeface.DEFAULT_BOLD)
                    missingSettingsTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_fragment_settingbutton_text_mobile_sel, null))
                } else {
                    (missingSettingsButton as? Button)?.setTextSize(0, layout.textSize)
                    (missingSettingsButton as? Button)?.setTypeface(Typeface.DEFAULT)
                    missingSettingsTextView?.setTextColor(layout.resources.getColor(R.color.colorFileManager_shortcutbtn_color, null))
                }
            }
        }
    }

    fun showModalPopup(content: ViewGroup, size: SizeF?) {
        // Does nothing when modalPopupContainer is not set. A null size is passed through
        // unchanged to showContent.
        modalPopupContainer?.let { container ->
            ModalPopupContainerLayout.showContent(container, content, size)
        }
    }

    inner class FragmentCallbacks : Lifecycle {
        /**
         * Only start also refreshes the navigation UI; stop and reset just update the toolbar.
         */
        override fun start() {
            updateToolbarForMode()
            updateNavigationUi()
        }

        override fun stop() {
            updateToolbarForMode()
        }

        override fun reset() {
            updateToolbarForMode()
        }
    }

    class WidthAnimation : Animation() {
        var startWidth = 0
        var endWidth = 0
        var targetView: LinearLayout? = null
        var widthDelta = 0

        public override fun applyTransformation(interpolatedTime: Float, transformation: Transformation) {
            val view = targetView
            if (view != null) {
                // Width grows linearly with the interpolated time. For example, startWidth 100 and
                // endWidth 300 give widthDelta 200, so at time 0.5 the view is 100 + 100 = 200
                // wide.
                val newWidth = startWidth + (interpolatedTime * widthDelta).toInt()
                view.layoutParams.width = newWidth
                view.requestLayout()
            }
        }

        override fun initialize(width: Int, height: Int, parentWidth: Int, parentHeight: Int) {
            super.initialize(width, height, parentWidth, parentHeight)
            // widthDelta is fixed here, when the animation is initialized before its first frame,
            // so startWidth and endWidth must be set before the animation starts; later changes to
            // them are ignored.
            widthDelta = endWidth - startWidth
        }

        public override fun finalize() {
            super.finalize()
            targetView!!.forceLayout()
        }
    }

    interface DocumentActionListener {
        fun canHandleBack(): Boolean
        fun onItemSelected(selected: PdfProcessingHost.PdfErrorCode)
        fun onClose()
        fun onRefresh()
        fun showMessage(message: String, code: String)
        /**
         * The processor arrives as a WeakReference, so holding it does not keep the PdfProcessor
         * from being garbage collected; callers must check get() for null.
         */
        fun onProcessorReady(processorRef: WeakReference<PdfProcessor>)
    }
}
