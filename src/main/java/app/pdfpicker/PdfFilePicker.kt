/*
 * Lets an activity pick PDF files through ACTION_GET_CONTENT, checking runtime permissions first.
 * pickFiles either launches the picker or requests the permissions and remembers the multiple
 * flag. The host activity must forward its permission and activity results to onPermissionResult
 * and onActivityResult. onPermissionResult relaunches the picker, and onActivityResult reports the
 * outcome. The listener receives one uri, a list of uris, a cancellation, or an error string from
 * resources. Wrapping the activity as a ContextWrapper lets getString and checkSelfPermission use
 * it.
 */
package app.pdfpicker

import android.app.Activity
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.belvirix.flexcilnote.edu.R

class PdfFilePicker(val activity: Activity, var listener: FileImportListener?) : ContextWrapper(activity) {
    /**
     * Results carrying any other codes are ignored here, so the activity's other requests pass
     * through untouched.
     */
    private val PICK_FILE_REQUEST_CODE = 3890
    private val PICK_PERMISSION_REQUEST_CODE = 3891
    /**
     * Defaults to true and changes only when pickFiles has to request permissions.
     */
    private var pendingMultiple = true

    /**
     * A single uri wins and returns at once. Otherwise each clip item with a uri is collected, so
     * picking three files yields a list of three. No uri and no usable clip items report an error,
     * and a non-OK result reports cancellation.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode != PICK_FILE_REQUEST_CODE) {
            return
        }

        if (resultCode != Activity.RESULT_OK) {
            listener?.onImportCancelled()
            return
        }

        // Read once, so every callback below goes to the same listener.
        val listener = this.listener
        val uri = data?.data

        if (uri != null) {
            listener?.onUriPicked(uri)
            return
        }

        // Multiple selection arrives as clip data instead of a single uri
        val result = ArrayList<Uri>()
        val clip = data?.clipData

        if (clip != null) {
            for (i in 0 until  clip.itemCount) {
                val url = clip.getItemAt(i)?.uri
                if (url != null) {
                    result.add(url)
                }
            }
        }

        if (result.isNotEmpty()) {
            listener?.onFilesSelected(result)
        } else {
            listener?.onImportError(getString(R.string.err_failed_pick_pdffiles))
        }
    }

    /**
     * Takes no grant results; every permission is re-checked with checkSelfPermission.
     */
    fun onPermissionResult(requestCode: Int) {
        if (requestCode == PICK_PERMISSION_REQUEST_CODE) {
            // From Android 13 the two media-read permissions are checked; below it, only
            // external-storage write.
            val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf<String>(
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"
                )
            } else {
                arrayOf<String>(
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            }

            val target = ArrayList<String>()

            for (permission in permissions) {
                val granted = ContextCompat.checkSelfPermission(this, permission)
                if (granted != PackageManager.PERMISSION_GRANTED) {
                    continue
                }
                target.add(permission)
            }

            // True only when every listed permission is granted.
            val isAllGranted = (target.size == permissions.size)

            if (isAllGranted) {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // After a permission grant, multiple selection follows what was passed to
                // pickFiles.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, pendingMultiple)
                intent.setType("application/pdf")

                activity.startActivityForResult(intent, PICK_FILE_REQUEST_CODE)
            } else {
                listener?.onImportError(getString(R.string.err_permission_imagefiles_denied))
            }
        }
    }

    /**
     * Checks the same permission set as onPermissionResult. If any is missing, permissions are
     * requested. Otherwise the picker opens at once with the caller's multiple flag.
     */
    fun pickFiles(multiple: Boolean) {
        val permissions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf<String>(
                "android.permission.READ_MEDIA_IMAGES",
                "android.permission.READ_MEDIA_VIDEO"
            )
        } else {
            arrayOf<String>(
                "android.permission.WRITE_EXTERNAL_STORAGE"
            )
        }

        val target = ArrayList<String>()

        for (permission in permissions) {
            val granted = ContextCompat.checkSelfPermission(this, permission)
            if (granted != PackageManager.PERMISSION_GRANTED) {
                continue
            }
            target.add(permission)
        }

        val isAllGranted = (target.size == permissions.size)

        if (!isAllGranted) {
            val descriptions: Array<String> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                arrayOf<String>(
                    "android.permission.READ_MEDIA_IMAGES",
                    "android.permission.READ_MEDIA_VIDEO"
                )
            } else {
                arrayOf<String>(
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                )
            }

            // Stored before the request so that onPermissionResult can pass it to the picker
            // later.
            pendingMultiple = multiple
            ActivityCompat.requestPermissions(activity, descriptions, PICK_PERMISSION_REQUEST_CODE)
        } else {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple)
            intent.setType("application/pdf")

            activity.startActivityForResult(intent, PICK_FILE_REQUEST_CODE)
        }
    }

}
