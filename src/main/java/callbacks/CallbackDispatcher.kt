package callbacks

import android.os.Bundle
import android.util.Log

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback

import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerSettingLayout
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.OnItemMenuClickListener
import com.belvirix.flexcilnote.ui.thirdparty.java.swiperecycler.SwipeMenuBridge

import app.control.DrawingResources
import app.document.core.DocumentManager

import java.io.IOException
import java.text.SimpleDateFormat
import java.util.concurrent.CountDownLatch

import result.ResultCallback
import sync.Synchronization
import tasks.RequestHandler
import tasks.TaskResult
import tasks.CompletionTask
import requests.InstanceIdRequest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class CallbackDispatcher(
    val callbackType: Int, 
    val callbacks: Any?
) : ResultCallback, ActivityResultCallback<Any>, OnItemMenuClickListener, Synchronization.CompletionListener, RequestHandler {

    override fun onActivityResult(result: Any) {
        val activity = callbacks as WritingViewActivity
        val activityResult = result as ActivityResult
        val resultData = activityResult.getData()
        // Only handle results tagged with the expected check value
        if (activityResult.getResultCode() == 2000 && resultData != null && resultData.hasExtra("flexcilcheck") && resultData.getIntExtra("flexcilcheck", -1) == 2021) {
            val uriString = resultData.getStringExtra("flexciluri")
            if (uriString != null) {
                var fileName = resultData.getStringExtra("flexcilfilename")
                if (fileName == null) {
                    // Fall back to a generated, timestamped file name
                    val strBelvirixAudioDir = DrawingResources.audioRecordingName
                    val documentDirPath = DocumentManager.toValidFileName(strBelvirixAudioDir)
                    // Dots in the time keep the name free of colons, e.g. "2024-01-05 13.07.09"
                    // joined to the sanitised recording name with "_", then ".m4a".
                    val dateFormat = SimpleDateFormat("yyyy-MM-dd HH.mm.ss")
                    val calendar = System.currentTimeMillis()
                    val formattedDate = dateFormat.format(calendar)
                    val pathPrefix = androidx.activity.i_2.z(documentDirPath, "_", formattedDate)
                    fileName = androidx.activity.b_2.h(pathPrefix, ".m4a")
                }
                // Copied into a non-null local so the coroutine gets a fixed value.
                val _fileName = fileName
                // Saving runs on the IO dispatcher so the copy does not block the activity.
                CoroutineScope(Dispatchers.IO).launch(
                    block = WritingViewActivity.SaveAudioFileCoroutine(activity, uriString, _fileName, null)
                )
            }
        }
    }

    override fun execute(): Any? {
        return (callbacks as InstanceIdRequest).perform()
    }

    /**
     * Behaviour depends on callbackType: 6 releases a latch, 7 forwards to a completion task, any
     * other value parses a registration response bundle.
     */
    override fun handleResponse(task: TaskResult): Any? {
        when (callbackType) {
            6 -> {
                val latch = callbacks as CountDownLatch
                latch.countDown()
                return null
            }
            7 -> {
                // Forward the task outcome to the completion task
                val completionTask = callbacks as CompletionTask
                if (task.isSuccessful()) {
                    completionTask.complete(task.getResult())
                } else if (task.getException() != null) {
                    completionTask.fail(task.getException())
                }
                return null
            }
            else -> {
                // A missing bundle is reported the same way as a response with no token and no
                // error.
                var extras = task.getRawResult() as Bundle?
                if (extras == null) {
                    throw IOException("SERVICE_NOT_AVAILABLE")
                }
                // A "registration_id" wins over "unregistered"; either one is returned as the
                // token.
                var token = extras.getString("registration_id")
                if (token == null) {
                    token = extras.getString("unregistered")
                    if (token == null) {
                        val error = extras.getString("error")
                        // "RST" gets its own exception message so a reset can be told apart from
                        // other errors.
                        if ("RST" == error) {
                            throw IOException("INSTANCE_ID_RESET")
                        }
                        if (error != null) {
                            throw IOException(error)
                        }
                        // Reached only when the bundle has no token and no error; the Throwable
                        // records the call stack in the log.
                        Log.w("FirebaseMessaging", "Unexpected response: " + extras, Throwable())
                        throw IOException("SERVICE_NOT_AVAILABLE")
                    }
                }
                return token
            }
        }
    }

    override fun onItemClick(menuBridge: SwipeMenuBridge?, idx: Int) {
        val layout = callbacks as StickerSettingLayout
        
        // The swipe menu is closed before the null check; a null bridge skips everything after.
        menuBridge?.smoothCloseMenu()
        
        if (menuBridge == null) return
        val position = menuBridge.getPosition()
        val adapter = layout.recentAdapter ?: return
        
        // Menu position 0 renames the sticker pack, position 1 deletes it
        if (position != 0) {
            if (position != 1) {
                return
            }
            androidx.activity.i_2.d().setOnCompleteListener(StickerSettingLayout.DeleteStickerPackTask(layout, idx))
            val stickerEditListener = layout.stickerListener
            stickerEditListener?.onOperation(StickerContainerLayout.StickerOperation.STICKERPACK_DELETE)
            return
        }
        
        // Rename reads the item at idx, so idx must be a valid adapter index.
        val item = adapter.items[idx] as StickerProvider.StickerLayoutData
        val title = item.stickerTitle ?: ""
        val stickerEditListener = layout.stickerListener
        stickerEditListener?.onTextEditRequested(StickerContainerLayout.StickerOperation.RENAME, DrawingResources.renameTitle, title, idx)
        layout.dismiss()
    }
}
