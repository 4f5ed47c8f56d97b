/*
 * A frame layout that hosts a sticker picker and switches among three child panels by toggling
 * their visibility in applyMode: a normal panel with packs and recent stickers, a content grid for
 * one pack, and a settings panel. After inflation, onFinishInflate finds every child view, wires
 * the buttons, builds the content panel's listener and registers a store listener; attach re-adds
 * that listener and detach removes it. Selections and pack operations from the child panels pass
 * through inner listener classes up to imagePickerListener. selectedStickerKey and stickerLoading
 * carry state between a selection, an import and the popup closing, and side-menu mode, entered
 * through showSideMenu, changes how later mode switches lay out the title and adapter.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.sticker

import android.content.Context
import android.util.AttributeSet
import android.util.SizeF
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.belvirix.flexcilnote.edu.R
import app.callbacks2.ViewType
import app.control.DrawingResources
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import writing.pen.PenManager
import app.popup3.AudioOptionsView
import app.belradex.ImageProviderListener
import app.sticker.StickerFileCallback
import app.sticker.StickerContainerCallback
import app.sticker.StickerContainerClickListener
import app.sticker.StickerProviderHolder
import store.StoreListenerRegistry

class StickerContainerLayout(
    context: Context, attrs: AttributeSet?
) : FrameLayout(context, attrs), AudioOptionsView {

    /**
     * Invoked only by the side-menu toggle button wired in onFinishInflate.
     */
    var actionListener: ActionListener? = null

    /**
     * The public var already produces a JVM setter named setActionListener with the same erased
     * signature, so this method needs a different JVM name to compile.
     */
    @JvmName("assignActionListener")
    fun setActionListener(listener: ActionListener) {
        actionListener = listener
    }

    interface ActionListener {
        fun onActionPerformed()
    }

    /**
     * Receives every upward event: sticker and pack selection, import results, edit-mode changes
     * and operation requests. Each call goes through a safe call, so while this is null those
     * events are dropped.
     */
    var imagePickerListener: ImagePickerProviderListener? = null

    fun setOnImagePickerProviderListener(listener: ImagePickerProviderListener?) {
        imagePickerListener = listener
    }

    /**
     * Built with this container and exposed below under the ImageProviderListener type.
     */
    private val imageProviderListener = StickerFileCallback(this)

    val imageProviderListenerImpl: ImageProviderListener
        get() = imageProviderListener

    /**
     * True while the edit UI is on. updateEditContainer hides the edit container while it is true,
     * and the ADD requests in EditListener.onEditCancelled and SettingListener are skipped.
     */
    var editUiActive: Boolean = false

    /**
     * Infers the current mode from whichever child panel is visible, checking content before
     * setting, and falls back to Normal. If settings are showing, the edit container stays as it
     * is because updateEditContainer ignores Setting.
     */
    private fun setEditUi(active: Boolean) {
        editUiActive = active
        val currentMode = when {
            contentLayout?.visibility == View.VISIBLE -> Mode.Content
            settingLayout?.visibility == View.VISIBLE -> Mode.Setting
            else -> Mode.Normal
        }
        updateEditContainer(currentMode)
    }

    /**
     * Set when a single sticker is handed to the picker listener; while it is true, onPopupClosed
     * does not reselect the pen tool. cancelEdit clears it.
     */
    private var stickerLoading: Boolean = false
    /**
     * Key of the pack that imports go into. It is set by pack or sticker selection and by
     * setSelectStickerPackKey, and ImportCallback clears it once an import ends or hits the limit.
     */
    private var selectedStickerKey: String? = null

    /**
     * The same instance is added in both onFinishInflate and onAttachedToWindow, so each add is
     * guarded by a contains check to keep one registration.
     */
    private val globalListener = StickerContainerCallback(this)

    /**
     * Only showSideMenu sets this to true, and nothing in this class sets it back.
     */
    var sideToggleMode: Boolean = false
        private set

    fun setSelectStickerPackKey(key: String?) {
        selectedStickerKey = key
    }

    /**
     * Restores the current pen tool on close, except while a sticker is being placed or the side
     * menu is showing.
     */
    override fun onPopupClosed() {
        if (!stickerLoading && !sideToggleMode) {
            PenManager.reselectCurrentTool()
        }
    }

    /**
     * Shows the loading overlay, then imports the files into the pack named by selectedStickerKey.
     * ImportCallback hides the overlay again and clears the key, whatever the outcome.
     */
    fun innerSetImageToSticker(files: List<File>) {
        val loading = findViewById<View>(R.id.id_default_loadinglayout) as? RelativeLayout

        // The main dispatcher keeps the overlay's visibility change on the UI thread.
        CoroutineScope(Dispatchers.Main).launch {
            loading?.visibility = View.VISIBLE

            androidx.activity.ActivityUtils.createStickerItem().importStickerFiles(
                files, selectedStickerKey, ImportCallback(loading, this@StickerContainerLayout)
            )
        }
    }

    /**
     * In side-menu mode, commits pending adapter changes in whichever panel is visible. When the
     * normal panel's recent tab is selected, it also resets and reloads that list. The pen tool is
     * reselected and stickerLoading cleared in every case.
     */
    fun cancelEdit() {
        if (sideToggleMode) {
            if (contentLayout?.visibility == View.VISIBLE) {
                contentLayout?.contentAdapter?.commitChanges()
            } else if (normalLayout?.visibility == View.VISIBLE) {
                val normal = normalLayout
                if (normal != null) {
                    normal.normalItemAdapter?.commitChanges()
                    // Only the recent tab is reloaded; other tabs keep their committed state.
                    if (normal.recentItemView?.isSelected == true) {
                        normal.normalItemAdapter?.reset(false)
                        androidx.activity.ActivityUtils.createStickerItem().loadStickerItems(StickerAddLambda(normal))
                        // When isStickerEnabled returns false, the empty-list text is shown; when
                        // it returns true, the text is removed.
                        val hasRecentStickers = StickerProviderHolder().getStickerAdapter().isStickerEnabled()
                        if (!hasRecentStickers) {
                            normal.recentEmptyText?.visibility = VISIBLE
                        } else {
                            normal.recentEmptyText?.visibility = GONE
                        }
                    }
                }
            }
        }
        PenManager.reselectCurrentTool()
        stickerLoading = false
    }

    /**
     * One value per child panel; applyMode shows exactly the panel that matches the mode.
     */
    enum class Mode {
        Normal,
        Setting,
        Content,
    }

    /**
     * onOperation passes along the popup size to use and a callback that receives a string result.
     */
    interface ImagePickerProviderListener {
        fun onStickerSelected(stickerItem: StickerProvider.StickerLayoutData)
        fun onPackSelected()
        fun onImportFinished(importSuccess: Boolean)
        fun onEditModeChanged(active: Boolean)
        fun onOperation(type: StickerOperation, contentSize: SizeF, callback: (String) -> Unit)
        fun onClose()
    }

    /**
     * Enters side-menu mode: it hides the toggle button, shows the side-menu title, recolours the
     * edit container and switches the normal panel to a grid with isPro on. The mode flag is set
     * first because applyMode and cancelEdit read it later.
     */
    fun showSideMenu() {
        sideToggleMode = true
        if (toggleSidemenuButton != null) {
            toggleSidemenuButton?.visibility = GONE
        }
        if (sidemenuTitleContainer != null) {
            sidemenuTitleContainer?.visibility = VISIBLE
        }
        if (stickerEditContainer != null) {
            stickerEditContainer?.setBackgroundResource(R.color.color_sticker_sidemenu_bg)
        }
        if (titleText != null) {
            // INVISIBLE keeps the title's space in the layout, unlike GONE.
            titleText?.visibility = INVISIBLE
        }
        val normal = normalLayout
        if (normal != null) {
            normal.switchToGridView()
            normal.refreshSelectionState()
            // applyMode(Normal) later copies sideToggleMode into isPro, so this stays true as long
            // as side-menu mode lasts.
            normal.normalItemAdapter?.isPro = true
            normal.updateAddButtonIcon()
            val hasRecentStickers = StickerProviderHolder().getStickerAdapter().isStickerEnabled()
            if (!hasRecentStickers) {
                normal.recentEmptyText?.visibility = VISIBLE
            } else {
                normal.recentEmptyText?.visibility = GONE
            }
        }

        settingLayout?.addLockIcon?.visibility = GONE
    }

    /**
     * Implemented by PackEditListener, which forwards pack-level actions to the picker listener.
     */
    interface StickerEditListener {
        fun onOperation(type: StickerOperation)
        fun setButtonsEnabled(enabled: Boolean)
        fun onRename(type: StickerOperation, contentSize: SizeF, curName: String, stickerPackIndex: Int)
        fun onSelectPack(stickerPackIndex: Int)
    }

    private var sidemenuTitleContainer: RelativeLayout? = null
    private var toggleSidemenuButton: ImageButton? = null

    fun getSelectedStickerKey(): String? = selectedStickerKey

    private var titleText: TextView? = null
    private var contentBackButton: ImageButton? = null
    private var settingButton: ImageButton? = null
    private var checkButton: ImageButton? = null
    var normalLayout: StickerNormalLayout? = null
    var contentLayout: StickerContentLayout? = null
    var settingLayout: StickerSettingLayout? = null

    private var stickerSettingContainer: LinearLayout? = null
    private var stickerEditContainer: LinearLayout? = null

    /**
     * Content and Normal behave the same: the edit container is hidden while editUiActive is true
     * and shown otherwise. Setting leaves its visibility untouched.
     */
    fun updateEditContainer(mode: Mode) {
        when (mode) {
            Mode.Content -> {
                if (editUiActive) {
                    stickerEditContainer?.visibility = GONE
                } else {
                    stickerEditContainer?.visibility = VISIBLE
                }
            }
            Mode.Normal -> {
                if (editUiActive) {
                    stickerEditContainer?.visibility = GONE
                } else {
                    stickerEditContainer?.visibility = VISIBLE
                }
            }
            Mode.Setting -> {}
        }
    }

    /**
     * The content panel shares the normal panel's adapters, so this must run after normalLayout is
     * looked up, which onFinishInflate does. If normalLayout is null, both adapters end up null.
     */
    fun initContentLayout() {
        contentLayout = findViewById<View>(R.id.id_setting_sticker_container) as? StickerContentLayout
        contentLayout?.apply {
            recentAdapter = normalLayout?.recentItemAdapter
            contentAdapter = normalLayout?.normalItemAdapter
            listener = object : StickerContentLayout.ContentListener {
                override fun onDragFinished() {
                    // Goes through the container's setEditMode, which refuses to enter edit mode
                    // while the normal panel has an item selected.
                    this@StickerContainerLayout.setEditMode(true)
                }

                override fun onEditCancelled() {
                    editUiActive = false
                    updateEditContainer(Mode.Content)
                }

                // An item with no image is a pack. A negative index means the pack was not found
                // and is ignored. An index at or above maxStickerCount shows the limit toast
                // instead: with a max of 10, index 9 is selected and index 10 is refused.
                override fun onStickerSelected(stickerItem: StickerProvider.StickerLayoutData) {
                    if (stickerItem.image == null) {
                        val currentIndex = androidx.activity.ActivityUtils.createStickerItem().indexOfPack(stickerItem.stickerPackKey)
                        if (currentIndex < 0) return

                        if (currentIndex >= androidx.activity.ActivityUtils.createStickerItem().maxStickerCount) {
                            val msg = String.format(
                                this@StickerContainerLayout.context.getString(R.string.sticker_limit_count),
                                androidx.activity.ActivityUtils.createStickerItem().maxStickerCount
                            )
                            Toast.makeText(this@StickerContainerLayout.context, msg, Toast.LENGTH_SHORT).show()
                            return
                        }
                        // The shared adapter is told of a pack selection with null before the new
                        // key is recorded.
                        StickerProviderHolder().getStickerAdapter().onPackSelected(null)
                        selectedStickerKey = stickerItem.stickerPackKey
                        imagePickerListener?.onPackSelected()
                    } else {
                        // Marks a sticker as being placed so closing the popup does not reselect
                        // the pen tool.
                        stickerLoading = true
                        imagePickerListener?.onStickerSelected(stickerItem)
                    }
                }

                override fun onOperation(type: StickerOperation) {
                    imagePickerListener?.onOperation(
                        type, DrawingResources.stickerPackPopupSize, ContentCallback
                    )
                }

                override fun onOpenSettings() {
                    applyMode(Mode.Setting)
                }
            }
        }
    }

    /**
     * Order matters: normalLayout must be found before initContentLayout copies its adapters. The
     * settings and content panels are hidden so the normal panel shows first.
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        titleText = findViewById<View>(R.id.id_title_stickers) as? TextView
        sidemenuTitleContainer = findViewById<View>(R.id.id_sidemenu_title_container) as? RelativeLayout

        stickerSettingContainer = findViewById<View>(R.id.id_sticker_setting_container) as? LinearLayout
        // Empty listener keeps clicks from reaching the views underneath
        stickerSettingContainer?.setOnClickListener { }

        stickerEditContainer = findViewById<View>(R.id.id_sticker_edit_container) as? LinearLayout
        stickerEditContainer?.setOnClickListener { }

        toggleSidemenuButton = findViewById<View>(R.id.id_stickers_toggle_sidemenu) as? ImageButton
        // Forwards the toggle tap to whoever set actionListener.
        toggleSidemenuButton?.setOnClickListener { actionListener?.onActionPerformed() }

        checkButton = findViewById<View>(R.id.id_stickers_check) as? ImageButton
        // The check button always leaves edit mode.
        checkButton?.setOnClickListener { setEditMode(false) }

        normalLayout = findViewById<View>(R.id.id_setting_edit_container) as? StickerNormalLayout
        // Normal-panel events are routed through EditListener to this container.
        normalLayout?.editLayoutListener = EditListener(this)

        settingLayout = findViewById<View>(R.id.id_setting_container) as? StickerSettingLayout

        initContentLayout()

        settingLayout?.visibility = GONE
        contentLayout?.visibility = GONE

        // Buttons
        (findViewById<View>(R.id.id_stickers_sidememu_close) as? ImageButton)?.setOnClickListener(StickerContainerClickListener(this, 0))
        (findViewById<View>(R.id.id_setting_back) as? ImageButton)?.setOnClickListener {
            // Going back from settings returns to the normal panel.
            applyMode(Mode.Normal)
        }

        findViewById<View>(R.id.id_title_setting_stickers) as? TextView

        contentBackButton = findViewById<View>(R.id.id_setting_content_back) as? ImageButton
        contentBackButton?.setOnClickListener { applyMode(Mode.Normal) }

        settingButton = findViewById<View>(R.id.id_stickers_setting) as? ImageButton
        // The close button uses the same click listener class with 0, and this button uses it with
        // 1.
        settingButton?.setOnClickListener(StickerContainerClickListener(this, 1))

        // Enabled only when isItemSelected is exactly false; if normalLayout is null the
        // comparison is false and the button starts disabled.
        checkButton?.isEnabled = normalLayout?.isItemSelected == false

        StoreListenerRegistry
            .listeners
            .apply {
                if (!contains(globalListener)) add(globalListener)
            }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        StoreListenerRegistry.listeners.apply {
            if (!contains(globalListener)) add(globalListener)
        }
    }

    /**
     * Unregisters before the view leaves the window so the store stops calling back into a
     * detached layout.
     */
    override fun onDetachedFromWindow() {
        StoreListenerRegistry.listeners.remove(globalListener)
        super.onDetachedFromWindow()
    }

    /**
     * Every branch sets all three panels' visibility, so exactly one panel shows. Content uses a
     * 12sp title in side-menu mode and 14sp otherwise, and installs a fresh drag listener on the
     * content adapter. Setting refreshes recent stickers before it shows. Normal reinstalls the
     * adapter listener, reloads recents and resets the title.
     */
    fun applyMode(mode: Mode) {
        when (mode) {
            Mode.Content -> {
                titleText?.visibility = VISIBLE
                if (sideToggleMode) {
                    titleText?.textSize = 12f
                } else {
                    titleText?.textSize = 14f
                }
                normalLayout?.visibility = GONE
                settingLayout?.visibility = GONE
                contentLayout?.visibility = VISIBLE
                contentLayout?.let { layout ->
                    layout.contentAdapter?.listener = StickerContentDragListener(layout)
                }
                // Shown regardless of editUiActive, unlike in updateEditContainer.
                stickerEditContainer?.visibility = VISIBLE
                stickerSettingContainer?.visibility = GONE
                settingButton?.visibility = GONE
                contentBackButton?.visibility = VISIBLE
            }

            Mode.Setting -> {
                settingLayout?.refreshRecentStickers()
                normalLayout?.visibility = GONE
                settingLayout?.visibility = VISIBLE
                contentLayout?.visibility = GONE
                stickerEditContainer?.visibility = GONE
                stickerSettingContainer?.visibility = VISIBLE
                settingButton?.visibility = GONE
                contentBackButton?.visibility = GONE
            }

            Mode.Normal -> {
                if (sideToggleMode) {
                    titleText?.visibility = INVISIBLE
                } else {
                    titleText?.visibility = VISIBLE
                }
                val normal = normalLayout
                if (normal != null) {
                    normal.normalItemAdapter?.listener = StickerAdapterListenerImpl(normal)
                    normal.reloadRecentStickers(false)
                    // isPro is set to true in side menu mode, as showSideMenu sets it.
                    normal.normalItemAdapter?.isPro = sideToggleMode
                    normal.updateAddButtonIcon()
                }
                normalLayout?.visibility = VISIBLE
                settingLayout?.visibility = GONE
                contentLayout?.visibility = GONE
                stickerEditContainer?.visibility = VISIBLE
                stickerSettingContainer?.visibility = GONE
                settingButton?.visibility = VISIBLE
                contentBackButton?.visibility = GONE
                // Resets the title that PackEditListener.onSelectPack replaced with a pack name.
                titleText?.setText(R.string.sidemenu_title_stickers)
            }
        }
    }

    /**
     * Whether entering or leaving edit mode, the call goes to the content panel if it is visible
     * and to the normal panel otherwise.
     */
    fun setEditMode(isEdit: Boolean) {
        // With an item selected in the normal layout, edit mode is not entered in any child
        // layout, and the edit container is left as it is.
        if (isEdit && normalLayout?.isItemSelected == true) return
        setEditUi(isEdit)
        if (isEdit) {
            if (contentLayout?.visibility == VISIBLE) {
                contentLayout?.setEditMode(true)
            } else {
                normalLayout?.setEditMode(true)
            }
        } else {
            if (contentLayout?.visibility == VISIBLE) {
                contentLayout?.setEditMode(false)
            } else {
                normalLayout?.setEditMode(false)
            }
        }
    }

    /**
     * Forwards normal-panel events to the container; onFinishInflate passes the outer instance
     * itself as containerLayout.
     */
    private inner class EditListener(private val containerLayout: StickerContainerLayout) : StickerNormalLayout.StickerEditLayoutListener {
        override fun onEditFinished() {
            containerLayout.setEditUi(false)
        }

        /**
         * When the edit UI is not active, a cancel is turned into an ADD request to the picker
         * listener.
         */
        override fun onEditCancelled() {
            if (!containerLayout.editUiActive) {
                containerLayout.imagePickerListener?.onOperation(
                    StickerOperation.ADD, DrawingResources.stickerPackPopupSize, AddSelectCallback
                )
            }
        }

        override fun onEditModeChanged(isEdit: Boolean) {
            containerLayout.imagePickerListener?.onEditModeChanged(isEdit)
        }

        override fun onDragEnded() {
            containerLayout.setEditMode(true)
        }

        /**
         * Applies the same pack checks as the content panel's onStickerSelected. For a sticker,
         * the key is recorded before the listener is called.
         */
        override fun onStickerItemSelected(stickerItem: StickerProvider.StickerLayoutData) {
            // For a sticker the key is set here; for a pack it is set only after the checks pass.
            if (stickerItem.image != null) containerLayout.selectedStickerKey = stickerItem.stickerPackKey

            if (stickerItem.image == null) {
                val currentIndex = androidx.activity.ActivityUtils.createStickerItem().indexOfPack(stickerItem.stickerPackKey)

                if (currentIndex < 0) {
                    return
                }

                if (currentIndex >= androidx.activity.ActivityUtils.createStickerItem().maxStickerCount) {
                    val msg = String.format(
                        containerLayout.context.getString(R.string.sticker_limit_count),
                        androidx.activity.ActivityUtils.createStickerItem().maxStickerCount
                    )
                    Toast.makeText(containerLayout.context, msg, Toast.LENGTH_SHORT).show()
                    return
                }
                StickerProviderHolder().getStickerAdapter().onPackSelected(null)
                containerLayout.selectedStickerKey = stickerItem.stickerPackKey
                containerLayout.imagePickerListener?.onPackSelected()
            } else {
                containerLayout.stickerLoading = true
                containerLayout.imagePickerListener?.onStickerSelected(stickerItem)
            }
        }

        /**
         * Selecting all items disables the check button, and clearing the selection enables it
         * again.
         */
        override fun onSelectAllToggled(selectAll: Boolean) {
            containerLayout.checkButton?.isEnabled = !selectAll
        }

        override fun onContainerChanged(type: StickerOperation) {
            containerLayout.imagePickerListener?.onOperation(
                type, DrawingResources.stickerPackPopupSize, OperationCallback
            )
        }
    }

    /**
     * Handles pack-level actions; setButtonsEnabled inverts its argument, so enabling the buttons
     * disables the check button.
     */
    private inner class PackEditListener(private val containerLayout: StickerContainerLayout) : StickerEditListener {
        override fun onOperation(type: StickerOperation) {
            containerLayout.imagePickerListener?.onOperation(
                type, DrawingResources.stickerPackPopupSize, EditSelectCallback
            )
        }

        override fun setButtonsEnabled(enabled: Boolean) {
            containerLayout.checkButton?.isEnabled = !enabled
        }

        /**
         * Removes the pack at stickerPackIndex, creates a pack named curName, then requests
         * RENAME. The incoming type and contentSize are not used.
         */
        override fun onRename(
            type: StickerOperation,
            contentSize: SizeF,
            curName: String,
            stickerPackIndex: Int
        ) {
            StickerProviderHolder().getStickerAdapter().onStickerRemoved(stickerPackIndex)
            StickerProviderHolder().getStickerAdapter().createStickerPack(curName)
            containerLayout.imagePickerListener?.onOperation(
                StickerOperation.RENAME, DrawingResources.stickerPackPopupSize, RenameCallback
            )
        }

        /**
         * Opens a pack in the content panel. It does nothing without a content adapter. Otherwise
         * it leaves edit mode, switches to a grid and resets the adapter, then after 30 ms re-lays
         * out the panel and after 100 ms scrolls to the pack. Finally it sets the title to the
         * pack name and switches to Content mode.
         */
        override fun onSelectPack(stickerPackIndex: Int) {
            val adapter = containerLayout.contentLayout?.getAdapter() ?: return
            containerLayout.contentLayout?.setEditMode(false)
            adapter.viewType = ViewType.VIEWTYPE_GRID
            adapter.reset(false)
            containerLayout.contentLayout?.let { view ->
                view.postDelayed({
                    view.requestLayout()
                }, 30L)
            }
            val refresh = {
                if (stickerPackIndex < adapter.getItemCount()) {
                    // The grid position is one past the pack index: for index 2 the scroll goes to
                    // position 3, and only when 2 is less than the item count.
                    val pos = stickerPackIndex + 1
                    containerLayout.contentLayout?.gridManager?.scrollToPositionWithOffset(pos, 0)
                }
            }
            containerLayout.postDelayed({ refresh() }, 100L)

            val stickerName = StickerProviderHolder().getStickerAdapter().getStickerName(stickerPackIndex)
            containerLayout.contentLayout?.setSideMenuMode(containerLayout.sideToggleMode)
            containerLayout.titleText?.setText(stickerName)
            containerLayout.applyMode(Mode.Content)
        }
    }

    /**
     * Requests an ADD operation from settings unless the edit UI is active.
     */
    private inner class SettingListener(private val containerLayout: StickerContainerLayout) : StickerSettingLayout.StickerAddListener {
        override fun onAddClicked() {
            if (!containerLayout.editUiActive) {
                containerLayout.imagePickerListener?.onOperation(
                    StickerOperation.ADD, DrawingResources.stickerPackPopupSize, AddCallback
                )
            }
        }
    }

    /**
     * Adds each clicked item to the given adapter and ignores the selection flag.
     */
    private inner class ItemClickHandler(private val adapter: StickerPackAdapter) :
        (StickerProvider.StickerLayoutData, Boolean) -> Unit {
        override operator fun invoke(item: StickerProvider.StickerLayoutData, selected: Boolean) {
            adapter.addItem(item)
        }
    }

    private object AddCallback: Function1<String, Unit> {
        override fun invoke(p1: String) {
        }
    }

    private object AddSelectCallback: Function1<String, Unit> {
        override fun invoke(p1: String) {
        }
    }

    private object ContentCallback: Function1<String, Unit> {
        override fun invoke(p1: String) {
        }
    }

    private object OperationCallback: Function1<String, Unit> {
        override fun invoke(p1: String) {
        }
    }

    private object EditSelectCallback: Function1<String, Unit> {
        override fun invoke(p1: String) {
        }
    }

    private object RenameCallback: Function1<String, Unit> {
        override fun invoke(p1: String) {
        }
    }

    /**
     * Values passed to onOperation to name the action the picker listener should carry out.
     */
    enum class StickerOperation {
        ADD,
        STICKER_DELETE,
        ALL_STICKER_DELETE,
        STICKE_RECENT_DELETE,
        STICKERPACK_DELETE,
        RENAME,
        SELECTION,
    }

    /**
     * Ends an import started by innerSetImageToSticker. Both outcomes hide the loading overlay and
     * clear selectedStickerKey, so the next import needs a new selection.
     */
    class ImportCallback(
        private val layout: RelativeLayout?,
        private val container: StickerContainerLayout
    ) {
        /**
         * Shows the same limit message as the selection checks. onImportFinished is not called on
         * this path.
         */
        fun onLimitReached() {
            layout?.visibility = View.GONE
            val msg = String.format(
                container.context.getString(R.string.sticker_limit_count),
                androidx.activity.ActivityUtils.createStickerItem().maxStickerCount
            )
            Toast.makeText(container.context, msg, Toast.LENGTH_SHORT).show()
            container.selectedStickerKey = null
        }

        /**
         * Refreshes whichever panel is visible: the content grid, or the normal panel's recent
         * stickers.
         */
        fun onLoaded(success: Boolean) {
            layout?.visibility = View.GONE
            if (container.contentLayout?.visibility == View.VISIBLE) {
                container.contentLayout?.refreshItems(success)
                if (success) {
                    // On success the title becomes the name of the pack at index 0.
                    container.titleText?.text = StickerProviderHolder().getStickerAdapter().getStickerName(0)
                }
            } else {
                container.normalLayout?.reloadRecentStickers(success)
            }
            // The listener is told the result before the key is cleared.
            container.imagePickerListener?.onImportFinished(success)
            container.selectedStickerKey = null
        }
    }
}
