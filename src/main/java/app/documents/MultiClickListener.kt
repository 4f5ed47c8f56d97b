/*
 * Routes a click to one of several screens, chosen by an integer action code. Each branch casts
 * target and argument to its own expected types. Codes 0 through 8 each name one pairing, and any
 * other code is treated as a pen color edit menu. A target or argument of the wrong type throws
 * ClassCastException at click time. Several branches forward a value through a safe call on a
 * listener, so a null listener makes that click do nothing.
 */
package app.documents

import android.view.View
import app.colorpicker.ColorPickerAdapter
import app.fileitem.FileItem
import app.braronor.callbacks.RecentThumbnailStore
import app.trash.TrashAdapter
import com.belvirix.flexcilnote.pdfNavigation.PDFPagesNavigationLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.colorpicker.ColorItemButton
import com.belvirix.flexcilnote.ui.ballonpopup.braronor.TemplateRecentAdapter
import com.belvirix.flexcilnote.ui.ballonpopup.viewsettings.PentoolbarManagementAdapter
import com.belvirix.flexcilnote.ui.modalpopup.sticker.StrickerPopupLayout
import com.belvirix.flexcilnote.writingView.writingContent.popupmenu.PopupPenColorEditMenuLayout
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MultiClickListener(
    private val target: Any,
    private val action: Int,
    private val argument: Any
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (action) {
            0 -> with(target as DocsGridListItemAdapter) {
                val item = argument as FileItem
                listener?.onItemAction(view, item.key)
            }

            1 -> with(target as GlobalSearchAdapter) {
                val docKey = argument as String
                listener?.onAction(-1, docKey, "")
            }

            2 -> with(target as TrashAdapter) {
                val item = argument as FileItem
                listener?.onMenuSelected(item.key)
            }

            3 -> with(target as PDFPagesNavigationLayout) {
                val duplicatingProcessTitleFmt = argument as String
                // When checkProAccess returns true, the click ends here and no pages are
                // duplicated; otherwise duplication runs in a main-thread coroutine.
                if (checkProAccess()) {
                    return
                }
                CoroutineScope(Dispatchers.Main).launch {
                    duplicateSelectedPages(duplicatingProcessTitleFmt)
                }
            }

            4 -> with(target as AudioItemAdapter) {
                val audioKey: String? = (argument as AudioItemAdapter.AudioItemViewHolder).boundAudioKey
                // A holder with no bound key changes no selection, yet currentAudio below is still
                // told, with null.
                if (audioKey != null) {
                    // In edit mode the key is toggled in selectedKeys and the list is refreshed;
                    // otherwise the key is reported as chosen.
                    if (isEditMode) {
                        selectedKeys.apply {
                            if (contains(audioKey)) {
                                remove(audioKey)
                            } else {
                                add(audioKey)
                            }
                        }
                        itemChangeListener?.onDismiss()
                        refreshItems()
                    } else {
                        itemChangeListener?.onSelected(audioKey)
                    }
                }
                currentAudio?.onItemSelected(audioKey)
            }

            5 -> with(target as ColorPickerAdapter.ColorPickerViewHolder.OnColorSelectedListener) {
                with(argument as ColorItemButton) {
                    onColorSelected(color)
                }
            }

            6 -> with(target as String) {
                with(argument as TemplateRecentAdapter) {
                    // A new store is made on each click before the template key is recorded.
                    val thumbnailStore = RecentThumbnailStore()
                    thumbnailStore.addThumbnail(target)
                    itemClickListener?.onItemClick(target)
                }
            }

            7 -> with(target as PentoolbarManagementAdapter) {
                with(argument as PentoolbarManagementAdapter.ToolViewHolder) {
                    // The holder's position is read at click time, so it reflects any moves since
                    // binding.
                    listener?.openSwipeMenu(bindingAdapterPosition)
                }
            }

            8 -> with(target as StrickerPopupLayout) {
                val key = argument as String
                // The comparison is case-sensitive and uses the trimmed text: unchanged text
                // cancels, and any other text is submitted trimmed.
                val isEqual = key.equals(editText?.text.toString().trim(), false)
                if (!isEqual) {
                    listener?.onSubmit(editText?.text.toString().trim())
                } else {
                    listener?.onCancel()
                }
            }

            else -> with(target as PopupPenColorEditMenuLayout) {
                // Only the element at index 1 is used, so the list needs at least two entries, the
                // second of them a Number.
                val colorList = argument as List<*>
                actionListener?.onColorPreview((colorList[1] as Number).toInt())
                actionListener?.onColorSelected((colorList[1] as Number).toInt())
            }
        }
    }
}
