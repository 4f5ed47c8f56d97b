/*
 * Lets the user pick one or more images from a gallery app and turns the returned content URIs
 * into existing local files for the listener. The flow starts at requestPermissions: with the
 * storage or media permissions for the API level already granted it opens a picker at once,
 * otherwise it asks for them with request code 3841 for a single pick or 3842 for several.
 * handlePermissionResult re-checks the grants and reopens the matching picker or reports a denial.
 * Both pickers use request code 3825, whose result handleActivityResult reads from one data URI or
 * from clip data.
 */
package app.fileimport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.compat.UriFileUtils
import com.belvirix.flexcilnote.edu.R
import java.io.File

/**
 * Handles gallery image picking via Intent.
 * Manages runtime permissions (READ_MEDIA_IMAGES/VIDEO on API 33+,
 * WRITE_EXTERNAL_STORAGE on older), and supports single and multi-image selection.
 */
class GalleryPicker(
    activity: Activity,
    callback: FileImportCallback?
) : ResultPickerBase(activity, callback) {

    val mimeTypes: Array<String>

    init {
        mimeTypes =
            activity.intent.extras?.getStringArray("extra.mime_types") ?: emptyArray()
    }

    /**
     * A single URI is tried first; without one, a SEND_MULTIPLE action or any clip data is walked
     * item by item. Items whose path can't be resolved or whose file isn't on disk are dropped, so
     * the listener can receive an empty list. A non-OK result code is reported as a cancel.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != 3825) return

        if (resultCode == Activity.RESULT_OK) {
            val uri = data?.data
            val files = ArrayList<File>()
            if (uri != null) {
                val context = this.activity
                val filePath = UriFileUtils.getFilePath(
                    context,
                    uri
                )
                // A single URI whose path resolves null or empty falls through to
                // err_failed_pick_gallery instead of an empty selection.
                if (!filePath.isNullOrEmpty()) {
                    val file = File(filePath)
                    if (file.exists()) {
                        files.add(file)
                    }
                    // The listener is told even when the file is missing, then with an empty list.
                    listener?.let {
                        it.onFilesSelected(files)
                    }
                    return
                }
            } else {
                // When data is null its action is null too, so this branch is skipped and the null
                // check below returns.
                if (data?.action == "android.intent.action.SEND_MULTIPLE") {
                    val clipData = data.clipData
                    val count = clipData!!.itemCount
                    for (i in 0 until count) {
                        val itemUri = clipData.getItemAt(i).uri
                        val context = this.activity
                        val path = UriFileUtils.getFilePath(context, itemUri)
                        if (path != null) {
                            val file = File(path)
                            if (file.exists()) {
                                files.add(file)
                            }
                        }
                    }
                    listener?.let {
                        it.onFilesSelected(files)
                    }
                    return
                }

                // A successful result carrying no data returns without notifying anyone.
                if (data == null) {
                    return
                }
                // Clip data under any other action is treated exactly like the SEND_MULTIPLE
                // branch.
                if (data.clipData != null) {
                    val clipData = data.clipData!!
                    val count = clipData.itemCount
                    for (i in 0 until count) {
                        val itemUri = clipData.getItemAt(i).uri
                        val context = this.activity
                        val path = UriFileUtils.getFilePath(context, itemUri)
                        if (path != null) {
                            val file = File(path)
                            if (file.exists()) {
                                files.add(file)
                            }
                        }
                    }

                    listener?.let {
                        it.onFilesSelected(files)
                    }
                    return
                }
            }

            // Reached only when no branch above returned, such as a single URI with no usable path
            // or data with neither URI nor clip data.
            showError(R.string.err_failed_pick_gallery)
        } else {
            listener?.let {
                it.onCancel()
            }
        }
    }

    /**
     * Reads the grants again rather than the result arrays, so only the request code matters: 3841
     * reopens openPicker and 3842 openMultiPicker.
     */
    fun handlePermissionResult(requestCode: Int) {
        if (requestCode != 3841 && requestCode != 3842) return
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        } else {
            arrayOf(
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        }
        val granted = ArrayList<String>()
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm)
            }
        }
        // All must be granted: on Tiramisu holding only READ_MEDIA_IMAGES gives 1 of 2 and counts
        // as denied, sent to reportError as the localized message.
        if (granted.size == permissions.size) {
            if (requestCode == 3841) {
                openPicker()
            } else {
                openMultiPicker()
            }
        } else {
            val errMsg = getString(R.string.err_permission_gallery_denied)
            reportError(errMsg)
        }
    }

    fun openPicker() {
        val intent = Intent("android.intent.action.PICK")
        intent.type = "image/*"
        if (mimeTypes.isNotEmpty()) {
            intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes)
        }
        activity.startActivityForResult(intent, 3825)
    }

    fun openMultiPicker() {
        val intent = Intent("android.intent.action.PICK")
        intent.type = "image/*"
        if (mimeTypes.isNotEmpty()) {
            intent.putExtra("android.intent.extra.MIME_TYPES", mimeTypes)
        }
        // The only difference from openPicker; the result returns on the same request code 3825.
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true)
        activity.startActivityForResult(intent, 3825)
    }

    fun requestPermissions(allowMultiple: Boolean) {
        val permissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        } else {
            arrayOf(
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        }
        val granted = ArrayList<String>()
        for (perm in permissions) {
            if (ContextCompat.checkSelfPermission(this, perm) == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm)
            }
        }
        // The request code is the only record of whether several images were wanted, since
        // handlePermissionResult has nothing else to go on.
        if (granted.size != permissions.size) {
            val perms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf(
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"
                )
            } else {
                arrayOf(
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            }
            if (allowMultiple) {
                ActivityCompat.requestPermissions(
                    this.activity, perms, 3842
                )
            } else {
                ActivityCompat.requestPermissions(
                    this.activity, perms, 3841
                )
            }
        } else {
            // Everything already granted: the picker opens straight away with no permission round
            // trip.
            if (allowMultiple) openMultiPicker() else openPicker()
        }
    }
}
