/*
 * Dispatches two kinds of callback: activity results that start saving an audio file, and
 * swipe-menu clicks that rename or delete a sticker pack. The callbacks value is cast to
 * WritingViewActivity in onActivityResult and to StickerSettingLayout in onItemClick, so a
 * different type throws ClassCastException.
 */
package callbacks

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import com.belvirix.flexcilnote.activities.SaveAudioFileCoroutine
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerSettingLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge

import app.control.DrawingResources
import app.document.core.DocumentManager

import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CallbackDispatcher(
    val callbackType: Int, 
    val callbacks: Any?
) : ActivityResultCallback<Any>, OnItemMenuClickListener {

    override fun onActivityResult(result: Any) {
        val activity = callbacks as WritingViewActivity
        // The result must be an ActivityResult, or this cast throws.
        val activityResult = result as ActivityResult
        val resultData = activityResult.getData()
        // Only handle results tagged with the expected check value
        if (activityResult.getResultCode() == 2000 && resultData != null && resultData.hasExtra("flexcilcheck") && resultData.getIntExtra("flexcilcheck", -1) == 2021) {
            // A result without a URI string ends handling with nothing saved.
            val uriString = resultData.getStringExtra("flexciluri")
            if (uriString != null) {
                var fileName = resultData.getStringExtra("flexcilfilename")
                if (fileName == null) {
                    // Fall back to a generated, timestamped file name
                    val strBelvirixAudioDir = DrawingResources.audioRecordingName
                    val documentDirPath = DocumentManager.sanitizeFileName(strBelvirixAudioDir)
                    // Dots rather than colons separate the time fields, so the name reads like
                    // sanitizedName_yyyy-MM-dd HH.mm.ss.m4a.
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
                    val formattedDate = dateFormat.format(System.currentTimeMillis())
                    val pathPrefix = androidx.activity.ActivityUtils.concatThree(documentDirPath, "_", formattedDate)
                    fileName = androidx.activity.ValueUtils.concatStrings(pathPrefix, ".m4a")
                }
                // Copying into a val gives the coroutine a fixed, non-null value to capture
                // instead of the mutable var.
                val _fileName = fileName
                // The save runs on the IO dispatcher in a new scope, so this callback returns
                // before the file is written.
                CoroutineScope(Dispatchers.IO).launch {
                    SaveAudioFileCoroutine(activity, uriString, _fileName).run()
                }
            }
        }
    }

    override fun onItemClick(menuBridge: SwipeMenuBridge?, idx: Int) {
        val layout = callbacks as StickerSettingLayout
        
        // The menu is closed through a safe call before the null check, so a null bridge simply
        // returns.
        menuBridge?.smoothCloseMenu()
        
        if (menuBridge == null) return
        val position = menuBridge.getPosition()
        // Without a recent adapter neither rename nor delete can proceed.
        val adapter = layout.recentAdapter ?: return
        
        // Menu position 0 renames the sticker pack, position 1 deletes it
        if (position != 0) {
            if (position != 1) {
                return
            }
            // Delete wires DeleteStickerPackTask as the completion listener and reports
            // STICKERPACK_DELETE; unlike rename, the layout stays open.
            androidx.activity.ActivityUtils.createStickerItem().setOnCompleteListener(StickerSettingLayout.DeleteStickerPackTask(layout, idx))
            val stickerEditListener = layout.stickerListener
            stickerEditListener?.onOperation(StickerContainerLayout.StickerOperation.STICKERPACK_DELETE)
            return
        }
        
        // The item comes from idx, not the menu position, and must be StickerLayoutData.
        val item = adapter.items[idx] as StickerProvider.StickerLayoutData
        // A missing title is passed to the rename listener as an empty string.
        val title = item.stickerTitle ?: ""
        val stickerEditListener = layout.stickerListener
        stickerEditListener?.onRename(StickerContainerLayout.StickerOperation.RENAME, DrawingResources.stickerPackPopupSize, title, idx)
        // The layout is dismissed only after the rename listener has been called.
        layout.dismiss()
    }
}
