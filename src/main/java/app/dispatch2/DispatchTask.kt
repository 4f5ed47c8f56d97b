/*
 * Runs one of many small UI or data actions on demand, picked by an integer kind, so one Runnable
 * class can serve many call sites that post work to a view or thread. Each branch casts target and
 * argument to its own types and then works on activities, fragments, layouts and app-wide
 * singletons such as DocumentManager, DocumentRegistry, ConfigManager and AudioPlayer. Several
 * branches do not finish the work themselves but post a further task (UiActionTask, UiThreadTask,
 * FilesContainerRunnable, popup runnables, WritingFragmentTask), so the rest of the work runs in a
 * later message on that view's queue. The class holds no state beyond its three constructor
 * values.
 */
package app.dispatch2

import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Environment
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.PopupNoteRunnable
import androidx.fragment.app.UiThreadTask
import androidx.fragment.app.UiActionTask
import app.audio.AudioPlayer
import app.bookmark.AudioBookmarkSync
import app.callbacks2.ProcessingResultListener
import app.filemanager.option.PopupDisplayMode
import app.document.core.DocumentManager
import app.document.core.RestoreInfo
import app.documents.DocumentsFragment
import app.drawing.model.DocumentRegistry
import app.drawing.model.DropAction
import app.drawing.model.DropOutcome
import app.fileitem.FileItem
import geometry.GeometryUtils
import app.braronor.callbacks.FilesContainerRunnable
import app.popup3.PopupDismissRunnable
import app.popup3.PopupHideRunnable
import recording.AudioRecordingReferences
import app.settings.ConfigManager
import app.writing.listeners.WritingFragmentTask
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.MainActivityDecorListener
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginRegisterLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationContainerMain
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioItemSettingListLayout
import com.belvirix.flexcilnote.recording.ui.audioplayer.AudioPlayController
import com.belvirix.flexcilnote.ui.ballonpopup.BallonInnerPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.ballonpopup.template.TemplateSizeSelectorLayout
import com.belvirix.flexcilnote.ui.reddot.RedDotLayout
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout
import com.belvirix.flexcilnote.writingView.WritingFragment
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Runnable whose behaviour is chosen by kind; target and argument are cast per kind, so each
 * caller must pass the pair of types that its kind expects, or run throws ClassCastException.
 * Kinds without a branch, such as 2 and 21, do nothing.
 */
class DispatchTask(
    val target: Any?,
    val kind: Int,
    val argument: Any?,
) : Runnable {

    override fun run() {
        // Each branch reads only target and argument, so running the same instance twice repeats
        // the same action.
        when (kind) {
            // Hands the loaded typeface to the font callback that asked for it.
            0 -> (target as androidx.core.content.res.ResourcesCompat.FontCallback)
                .onFontRetrieved(argument as Typeface)

            4 -> {
                val activity = target as MainActivity
                val restoreFiles = argument as List<RestoreInfo>

                // The restoring flag is set before any progress UI appears, so code that checks it
                // sees the restore as started from the first frame.
                activity.isRestoring = true
                activity.showProgress(
                    R.string.progressing_msg_restore,
                    null
                )
                // Passes 0, the full list of restore items, the activity's search index and a
                // decor listener bound to the same activity.
                activity.showRestoreProgress(
                    0,
                    restoreFiles,
                    activity.searchIndex,
                    MainActivityDecorListener(activity)
                )
            }

            5 -> {
                val fileName = target as String
                val activity = argument as MainActivity
                val message = activity.resources.getString(
                    R.string.msg_failed_save_to_download_fmt
                )
                // Passes the Downloads directory name, a slash and the file name to concatThree;
                // the result fills the placeholder of the localized failure message.
                val displayPath = androidx.activity.ActivityUtils.concatThree(
                    Environment.DIRECTORY_DOWNLOADS,
                    "/",
                    fileName
                )

                Toast.makeText(
                    activity,
                    String.format(message, displayPath),
                    Toast.LENGTH_LONG
                ).show()
            }

            6 -> {
                val errorMessage = target as String
                val view = argument as BelvirixEduEmailLoginRegisterLayout

                // An empty error text falls back to the generic login failure string, so the toast
                // is never blank.
                val toastMessage = if (errorMessage.length > 0) {
                    errorMessage
                } else {
                    view.context.resources.getString(
                        R.string.err_failed_sconn_login
                    )
                }

                Toast.makeText(view.context, toastMessage, Toast.LENGTH_SHORT).show()
                // Sets the loading state back to 0 after the toast, whichever message was shown.
                view.setLoadingState(0)
            }

            7 -> {
                val documentsFragment = target as DocumentsFragment
                val documentKey = argument as String

                // Redraws the item for this document key with false before leaving selection mode.
                documentsFragment.updateItemView(documentKey, false)
                documentsFragment.exitSelectionMode()
            }

            8 -> {
                val documentKey = target as String
                val navigationContainer = argument as PDFFilesNavigationContainerMain

                // Nothing happens when no file item is found for the key or the item is not a
                // document.
                val fileItem = DocumentManager.findFileItem(documentKey, true)
                if (fileItem != null && fileItem.isDocument()) {
                    val copyrightKey = fileItem.document?.copyright
                    if (copyrightKey != null && copyrightKey.length > 0) {
                        if (!DocumentRegistry.isRegistered(copyrightKey)) {
                            navigationContainer.post(
                                FilesContainerRunnable(
                                    navigationContainer,
                                    0
                                )
                            )
                        } else {
                            val outcome = DocumentRegistry.resolve(
                                copyrightKey,
                                DropAction.DUPLICATE
                            )
                            when (outcome) {
                                DropOutcome.NONE -> {}
                                DropOutcome.TOAST_ONCE, DropOutcome.TOAST -> Toast.makeText(
                                    navigationContainer.context,
                                    R.string.caustion_msg_copyright_toast,
                                    Toast.LENGTH_SHORT
                                ).show()
                                else -> return
                            }
                            navigationContainer.showProgress(
                                R.string.progressing_msg_duplicate,
                                false
                            )
                            // The duplicate itself runs in a later message on the container's
                            // queue, after the progress indicator is already visible.
                            navigationContainer.post(
                                UiActionTask(10, documentKey, fileItem, navigationContainer)
                            )
                        }
                    } else {
                        navigationContainer.showProgress(
                            R.string.progressing_msg_duplicate,
                            false
                        )
                        navigationContainer.post(
                            UiThreadTask(4, documentKey, fileItem, navigationContainer)
                        )
                    }
                }
            }

            9 -> {
                val indexRef = target as Ref.ObjectRef<*>
                val navigationLayout = argument as PDFFilesNavigationLayout

                // The index lives in a shared reference and can be null; then no scroll happens. A
                // non-null value is read as a Number and converted to an Int position.
                val selectedIndex = indexRef.element
                if (selectedIndex != null) {
                    val recyclerView = navigationLayout.fileRecyclerView
                    recyclerView?.smoothScrollToPosition((selectedIndex as Number).toInt())
                }
            }

            10 -> {
                val listLayout = target as AudioItemSettingListLayout
                val sync = argument as AudioBookmarkSync
                // Replaces the listener's selection with a set holding only this bookmark's audio
                // key.
                listLayout.listener?.setSelectedTags(setOf(sync.audioKey))
            }

            11 -> {
                val controller = target as AudioPlayController
                val transition = argument as AudioPlayController.WidthAnimationListener
                val layoutParams = controller.getLayoutParams()
                if (layoutParams != null) {
                    // Puts the controller's width back to the width the animation started from;
                    // with no layout params only a relayout is asked for.
                    layoutParams.width = transition._startWidth
                }
                // requestLayout is needed for the new width to be measured and drawn.
                controller.requestLayout()
            }

            12 -> {
                val container = target as BallonInnerPopupContainer
                // A popup shown without a callback passes null; the runnable skips it then.
                val bookmark = argument as ProcessingResultListener?

                container.alpha = 1.0f
                // Opacity is restored first, then hiding runs in a later message with mode 0.
                container.post(PopupHideRunnable(bookmark, 0))
            }

            13 -> {
                val container = target as BallonPopupContainer
                // A popup shown without a callback passes null; the runnable skips it then.
                val bookmark = argument as ProcessingResultListener?

                container.alpha = 1.0f
                // Same as the inner popup branch, but the dismiss runnable gets mode 1.
                container.post(PopupDismissRunnable(bookmark, 1))
            }

            14 -> {
                val unusedPosition = target as Ref.IntRef
                val selectorLayout = argument as TemplateSizeSelectorLayout

                val selectedPosition = unusedPosition.element
                // A negative position, such as -1, means nothing is selected, so the list is not
                // scrolled.
                if (selectedPosition >= 0) {
                    selectorLayout.sizeList?.scrollToPosition(selectedPosition)
                }
            }

            15 -> {
                val redDotLayout = target as RedDotLayout
                val button = argument as Button

                // Copies the button's left padding and the size of its first compound drawable
                // (index 0, the left one) into the red-dot layout, then invalidates it so the next
                // draw uses them.
                redDotLayout.buttonMarginStart = button.paddingLeft
                redDotLayout.buttonWidth =
                    button.compoundDrawables[0].intrinsicWidth
                redDotLayout.buttonHeight =
                    button.compoundDrawables[0].intrinsicHeight
                redDotLayout.invalidate()
            }

            16 -> {
                val noteEditLayout = target as NoteEditLayout
                val item = argument as Ref.ObjectRef<*>

                val actionListener = noteEditLayout.actionListener
                if (actionListener != null) {
                    // The shared reference's element must be a String; nothing happens when no
                    // listener is set.
                    actionListener.onConfirmed(item.element as String)
                }
            }

            17 -> {
                val writingFragment = target as WritingFragment
                val position = argument as PointF

                // With no secondary PDF view, no single image selection or no cached bitmap, the
                // branch ends without touching the drag surface.
                val bitmap =
                    writingFragment.secondaryPdfView?.getSingleImageSelectionObject()?.cachedBitmap
                        ?: return

                val dragView = writingFragment.draggingSurfaceView ?: return

                // A new PointF is made, so later changes to the passed point do not move the
                // frame.
                val point = PointF(position.x, position.y)
                dragView.draggingImage = bitmap
                // The frame is computed by GeometryUtils.centeredRect from the drop point and the
                // bitmap's width and height.
                dragView.dragFrame = GeometryUtils.centeredRect(
                    point,
                    SizeF(
                        dragView.draggingImage!!.width.toFloat(),
                        dragView.draggingImage!!.height.toFloat()
                    )
                )
                // The drag region is updated before the view is made visible and redrawn.
                dragView.updateDragRegion()
                dragView.setVisibility(View.VISIBLE)
                dragView.invalidate()
            }

            18 -> {
                val writingFragment = target as WritingFragment
                val selectionBox = argument as Ref.ObjectRef<*>

                val popupContainer = writingFragment.popupNoteContainer ?: return

                val fileItem = selectionBox.element as FileItem
                // Opens the popup note for the referenced file item's document key, with null as
                // the first argument; the element must be a FileItem whose key is non-null.
                popupContainer.showPopupNote(
                    null,
                    fileItem.getDocumentKey()!!
                )
            }

            19 -> {
                val writingFragment = target as WritingFragment
                val dragListener = argument as WritingFragment.SidePopupDragListener
                val pdfView = writingFragment.pdfView
                val currentDocumentKey = pdfView?.getCurDocumentKey()

                var isPlannerDocument = false
                var isExternalDocument = false

                if (currentDocumentKey != null) {
                    // Looks up the open document's file item by its key; the two flags below stay
                    // false when the PDF view has no current key.
                    val documentItem = androidx.activity.ActivityUtils.findFileItem(
                        DocumentManager,
                        currentDocumentKey,
                        "docKey",
                        currentDocumentKey
                    )
                    isPlannerDocument = documentItem?.isPdf() == true ||
                        documentItem?.isPlanner() == true

                    val copyright = documentItem?.getDocumentInfo()?.copyright
                    isExternalDocument = copyright != null &&
                        !DocumentRegistry.isRegistered(copyright)
                }

                // The last drag position must be set, or the !! throws.
                val point = dragListener.lastPos!!
                val minX = minOf(Float.MAX_VALUE, point.x)
                val maxX = maxOf(Float.MIN_VALUE, point.x)
                val minY = minOf(Float.MAX_VALUE, point.y)
                val maxY = maxOf(Float.MIN_VALUE, point.y)

                // dragRect starts as the rounded-out rect around the drag point; when the tab drag
                // image exists, getGlobalVisibleRect overwrites it with that view's visible bounds
                // in screen coordinates.
                val dragRect = Rect()
                RectF(minX, minY, maxX, maxY).let {
                    it.roundOut(dragRect)
                }

                writingFragment.docTabDragImage
                    ?.getGlobalVisibleRect(dragRect)

                val dropTargets = arrayOf(
                    writingFragment.getDropHereBottomPopup(),
                    writingFragment.getDropHereRightPopup(),
                    writingFragment.getDropHereLeftPopup()
                )

                // Each guide rect is null when its popup is missing, and that target then never
                // matches.
                val bottomTarget = dropTargets[0]?.getGuideDisplayRect()
                val rightTarget = dropTargets[1]?.getGuideDisplayRect()
                val leftTarget = dropTargets[2]?.getGuideDisplayRect()

                // Side targets are tested against the drag rect trimmed by 70px on the opposite edge
                val rightTargetRect = Rect(
                    dragRect.left,
                    dragRect.top,
                    dragRect.right - 70,
                    dragRect.bottom
                )
                // E.g. a drag rect from 100 to 300 on x is tested as 100 to 230 against the right
                // guide and 170 to 300 against the left guide.
                val leftTargetRect = Rect(
                    dragRect.left + 70,
                    dragRect.top,
                    dragRect.right,
                    dragRect.bottom
                )

                var shouldOpenNote = false
                var openLeft = true
                var openRight = true
                val dropX = point.x.toInt()
                val dropY = point.y.toInt()

                // The bottom guide is hit-tested with the drop point alone (left and top
                // inclusive, right and bottom exclusive), while the side guides are tested by rect
                // overlap.
                if (bottomTarget?.contains(dropX, dropY) == true) {
                    // A bottom drop switches to floating mode and shows the note container at
                    // once; openRight false makes the split step further down return early.
                    ConfigManager.setPopupDisplayMode(PopupDisplayMode.FLOATING.value)

                    writingFragment.popupNoteContainer
                        ?.setVisibleWithAnimation(true)
                    openLeft = true
                    openRight = false
                    shouldOpenNote = true
                } else if (rightTarget != null && rightTarget.intersect(rightTargetRect)) {
                    openLeft = true
                    openRight = true
                    shouldOpenNote = true
                } else if (leftTarget != null && leftTarget.intersect(leftTargetRect)) {
                    openLeft = false
                    openRight = true
                    shouldOpenNote = true
                } else {
                    // Dropping outside every guide opens nothing.
                    shouldOpenNote = false
                    openLeft = true
                    openRight = false
                }

                for (dropTarget in dropTargets) {
                    // All drop guides are hidden whatever the outcome.
                    dropTarget?.setVisibility(View.GONE)
                }

                // For an external document the drop result is ignored and only WritingFragmentTask
                // kind 5 is posted to the fragment's view.
                if (isExternalDocument) {
                    writingFragment.getView()?.post(WritingFragmentTask(writingFragment, 5))
                } else if (shouldOpenNote) {
                    if (currentDocumentKey == null) return

                    val popupContainer = writingFragment.popupNoteContainer
                    // If the popup already shows another document, UiActionTask kind 12 loads the
                    // current one; otherwise PopupNoteRunnable kind 5 is posted for the document
                    // already shown.
                    if (currentDocumentKey != popupContainer?.getCurrentDocKey()) {
                        popupContainer?.post(
                            UiActionTask(12, writingFragment, currentDocumentKey, dragListener)
                        )

                        if (!openRight) return
                    } else {
                        popupContainer?.post(
                            PopupNoteRunnable(5, writingFragment, currentDocumentKey, dragListener)
                        )

                        if (!openRight) return
                    }

                    // Right drop (openLeft true) asks for SPLIT_RIGHT, left drop (openLeft false)
                    // asks for SPLIT_LEFT; a bottom drop never reaches here.
                    writingFragment.toggleSplitPopup(if (openLeft) PopupDisplayMode.SPLIT_RIGHT.value else PopupDisplayMode.SPLIT_LEFT.value, true, true)
                }
            }

            20 -> {
                // Keys not in the current document's audio list, or with no matching playlist
                // entry, are skipped and stay in that list.
                val removedAudioKeys = target as Set<String>
                val writingFragment = argument as WritingFragment
                val currentDoc = AudioPlayer.currentDoc
                val playbackKeys = currentDoc?.audioKeys

                var removedAny = false
                if (currentDoc != null && playbackKeys != null) {
                    for (audioKey in removedAudioKeys) {
                        if (playbackKeys.contains(audioKey)) {
                            val playlist = AudioPlayer.playlist
                            val playlistItem = playlist?.firstOrNull {
                                it.audioKey == audioKey
                            }

                            if (playlistItem != null) {
                                AudioPlayer.playlist?.remove(playlistItem)
                                playbackKeys.remove(audioKey)

                                // If the removed key was playing, the last remaining key takes its
                                // place and playback restarts at 0; e.g. keys a, b, c with c
                                // playing and c removed leave b at position 0. If no key is left,
                                // the audio key becomes null.
                                if (AudioPlayer.audioKey == audioKey) {
                                    AudioPlayer.audioKey = playbackKeys.lastOrNull()
                                    AudioPlayer.position = 0L
                                }

                                // With a document key, the item is detached from that document and
                                // the changed audio list is saved under it; audio files are
                                // deleted only when no document still refers to the item. Without
                                // a document key, the item leaves the playlist but its files stay.
                                AudioPlayer.docKey?.let {
                                    playlistItem.removeDocument(it)
                                    AudioRecordingReferences.DocumentInfoFactory.save(
                                        it,
                                        currentDoc
                                    )

                                    if (playlistItem.documentInfo.isEmpty()) {
                                        AudioPlayer.deleteAudioDir(audioKey)
                                    }
                                }

                                removedAny = true
                            }
                        }
                    }
                }

                // After a removal, a non-empty playlist reloads the settings list and redraws the
                // controller and slider; a null or empty playlist hides the player and refreshes
                // the toolbar.
                if (removedAny) {
                    val playlist = AudioPlayer.playlist
                    if (playlist != null && !playlist.isEmpty()) {
                        val audioPlayerControl = writingFragment.getAudioPlayerControl()

                        if (audioPlayerControl != null) {
                            val audioItemSettingList =
                                audioPlayerControl.audioItemSettingList

                            if (audioItemSettingList != null) {
                                audioItemSettingList.adapter?.reloadItems()
                                audioItemSettingList.refreshLayout()
                            }

                            val audioPlayController =
                                audioPlayerControl.audioPlayController
                            if (audioPlayController != null) {
                                audioPlayController.invalidate()
                                audioPlayController.playingSlider?.invalidate()
                            }
                        }
                    } else {
                        writingFragment.hideAudioPlayer()
                        writingFragment.refreshToolbarLayout(true)
                    }
                }

                // The recording state is refreshed on every run, even when nothing was removed or
                // no document is loaded.
                writingFragment.refreshRecordingState()
            }
        }
    }

}
