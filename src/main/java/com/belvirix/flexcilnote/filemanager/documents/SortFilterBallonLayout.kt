/*
 * Provides a balloon menu of eight sort buttons, ascending and descending, for name, modified
 * time, creation time and size. Each click goes through apply. apply stores the choice in
 * AppSettings, as the document or trash sort type depending on which list the listener reports. It
 * then refreshes every button's selected state, dismisses the enclosing balloon and asks the
 * listener to refresh the FAB state. Until setSortFilterListener supplies a live listener, no
 * button shows as selected and clicks change nothing. That method should be called after inflation
 * so that updateSelection finds the buttons.
 */
package com.belvirix.flexcilnote.filemanager.documents

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.BallonContentLayout
import app.documents.FileListActions
import java.lang.ref.WeakReference
import app.mainui.FragmentType
import app.pdf.settings.AppSettings
import app.filemanager.option.DocumentSortType

class SortFilterBallonLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs) {

    /**
     * Held weakly so the popup does not keep the list owner alive; once it is collected, selection
     * reads false and apply returns at once.
     */
    var listenerRef: WeakReference<FileListActions>? = null
    var nameAscButton: Button? = null
    var nameDescButton: Button? = null
    var modifiedAscButton: Button? = null
    var modifiedDescButton: Button? = null
    var createdAscButton: Button? = null
    var createdDescButton: Button? = null
    var sizeAscButton: Button? = null
    var sizeDescButton: Button? = null

    companion object {
        const val defaultSortIndex: Int = 0
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // A missing id leaves the button null, and it is then skipped by both wiring and selection
        // updates.
        nameAscButton = findViewById(R.id.id_sort_name_u)
        nameAscButton?.setOnClickListener(::onNameAscButtonClicked)

        nameDescButton = findViewById(R.id.id_sort_name_d)
        nameDescButton?.setOnClickListener(::onNameDescButtonClicked)

        modifiedAscButton = findViewById(R.id.id_sort_modified_u)
        modifiedAscButton?.setOnClickListener(::onModifiedAscButtonClicked)

        modifiedDescButton = findViewById(R.id.id_sort_modified_d)
        modifiedDescButton?.setOnClickListener(::onModifiedDescButtonClicked)

        createdAscButton = findViewById(R.id.id_sort_created_u)
        createdAscButton?.setOnClickListener(::onCreatedAscButtonClicked)

        createdDescButton = findViewById(R.id.id_sort_created_d)
        createdDescButton?.setOnClickListener(::onCreatedDescButtonClicked)

        sizeAscButton = findViewById(R.id.id_sort_size_u)
        sizeAscButton?.setOnClickListener(::onSizeAscButtonClicked)

        sizeDescButton = findViewById(R.id.id_sort_size_d)
        sizeDescButton?.setOnClickListener(::onSizeDescButtonClicked)
    }

    fun setSortFilterListener(listener: WeakReference<FileListActions>) {
        this.listenerRef = listener
        // Brings the button states in line with the stored sort for the newly supplied list.
        updateSelection()
    }

    // The sort type is kept separately for the documents list and the trash
    fun isSelectedSort(sortType: DocumentSortType): Boolean {
        var ret = false
        // Without a live listener no button counts as selected.
        val fileListActions = listenerRef?.get() ?: return false

        // Other fragment types leave the result false.
        when (fileListActions.getStyleProvider()) {
            FragmentType.FRAGMENT_DOCS -> {
                ret = (AppSettings.documentSettings.documentSortType == sortType)
            }

            FragmentType.FRAGMENT_TRASH -> {
                ret = (AppSettings.documentSettings.trashSortType == sortType)
            }

            else -> {}
        }
        return ret
    }

    /**
     * Same as apply, under a second name.
     */
    fun applySort(sortType: DocumentSortType) = apply(sortType)

    fun apply(sortType: DocumentSortType) {
        // With no live listener nothing is stored, and the balloon is neither dismissed nor
        // refreshed.
        val fileListActions = listenerRef?.get() ?: return
        // Other fragment types store nothing, but the steps after this still run.
        when (fileListActions.getStyleProvider()) {
            FragmentType.FRAGMENT_DOCS -> {
                AppSettings.documentSettings.setDocumentSortType(sortType)
            }

            FragmentType.FRAGMENT_TRASH -> {
                AppSettings.documentSettings.setTrashSortType(sortType)
            }

            else -> {}
        }

        // Runs after the setting is written, so the selection reflects the new sort type.
        updateSelection()
        // Dismissal only happens when the direct parent is a BallonContentLayout.
        val ballonContentLayout = this.parent as? BallonContentLayout
        ballonContentLayout?.dispatchDismiss(null)
        fileListActions.refreshFabState()
    }

    fun onNameAscButtonClicked(v: View) {
        // Each handler passes one fixed sort type; for example, the name-ascending button stores
        // NAME_U.
        apply(DocumentSortType.NAME_U)
    }

    fun onNameDescButtonClicked(v: View) {
        apply(DocumentSortType.NAME_D)
    }

    fun onModifiedAscButtonClicked(v: View) {
        apply(DocumentSortType.MODIFIED_U)
    }

    fun onModifiedDescButtonClicked(v: View) {
        apply(DocumentSortType.MODIFIED_D)
    }

    fun onCreatedAscButtonClicked(v: View) {
        apply(DocumentSortType.CREATED_U)
    }

    fun onCreatedDescButtonClicked(v: View) {
        apply(DocumentSortType.CREATED_D)
    }

    fun onSizeAscButtonClicked(v: View) {
        apply(DocumentSortType.SIZE_U)
    }

    fun onSizeDescButtonClicked(v: View) {
        apply(DocumentSortType.SIZE_D)
    }

    fun updateSelection() {
        // Each button is checked against the stored type, so at most one is selected. All are
        // cleared when the listener is gone.
        nameAscButton?.isSelected = isSelectedSort(DocumentSortType.NAME_U)
        nameDescButton?.isSelected = isSelectedSort(DocumentSortType.NAME_D)
        modifiedAscButton?.isSelected = isSelectedSort(DocumentSortType.MODIFIED_U)
        modifiedDescButton?.isSelected = isSelectedSort(DocumentSortType.MODIFIED_D)
        createdAscButton?.isSelected = isSelectedSort(DocumentSortType.CREATED_U)
        createdDescButton?.isSelected = isSelectedSort(DocumentSortType.CREATED_D)
        sizeAscButton?.isSelected = isSelectedSort(DocumentSortType.SIZE_U)
        sizeDescButton?.isSelected = isSelectedSort(DocumentSortType.SIZE_D)

    }

}
