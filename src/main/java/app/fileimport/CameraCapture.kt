/*
 * Takes a photo with an external camera app. launchCamera creates the target file in
 * saveDirectory, shares it through a FileProvider URI as the capture output and starts the app
 * with request code 3823; handleActivityResult later hands that same imageFile to the listener or
 * deletes it. The constructor reads the app's own manifest once to learn whether CAMERA is
 * requested, and resolves saveDirectory from the callback's saved state or the launching intent.
 * imageFile is the only state shared between launch and result, so the result must reach the
 * instance that launched, or the listener gets an empty list.
 */
package app.fileimport

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import app.compat.FileFactory
import app.compat.PackageFlags
import com.belvirix.flexcilnote.edu.R
import java.io.File

/**
 * Handles camera-based image capture via Intent.
 * Creates a temporary image file, launches the camera app,
 * and reports an error to the callback when the file can't be created.
 */
class CameraCapture(
    activity: Activity,
    callback: FileImportCallback?
) : ResultPickerBase(activity, callback) {

    /**
     * Set by launchCamera before the existence check, so it can point at a file that failed to
     * appear; cleanup deletes whatever it holds.
     */
    var imageFile: File? = null
    /**
     * Says whether the manifest requests CAMERA, not whether it is granted; hasRequiredPermissions
     * checks the grant only when this is true.
     */
    val hasCameraPermission: Boolean
    /**
     * Null when neither source carries extra.save_directory; passed unchanged to
     * FileFactory.createImageFile.
     */
    val saveDirectory: File?

    init {
        var hasCamera = false
        val info =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                val flags = PackageFlags.getPackageFlags()
                packageManager.getPackageInfo(packageName, flags)
            } else {
                // Before Tiramisu, GET_PERMISSIONS is what makes requestedPermissions get filled
                // in.
                val flags = PackageManager.GET_PERMISSIONS
                packageManager.getPackageInfo(packageName, flags)
            }
        // requestedPermissions is null when the manifest declares none; the == true test counts
        // that as no camera.
        if (info?.requestedPermissions?.contains("android.permission.CAMERA") == true) {
            hasCamera = true
        }
        hasCameraPermission = hasCamera
        // The callback's saved state wins; the intent extras are used when there is no callback or
        // it returns null.
        val bundle = callback?.saveState() ?: activity.intent.extras
        val dirPath = bundle?.getString("extra.save_directory")
        saveDirectory = dirPath?.let { File(it) }
    }

    override fun cleanup() {
        imageFile?.delete()
    }

    /**
     * The capture app's answer to [launchCamera] (request 3823): with RESULT_OK the picture it wrote
     * into [imageFile] goes to the listener, as the gallery's pick does; any other answer deletes
     * the empty file and is reported as a cancel.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int) {
        // Any other request code returns without touching imageFile or the listener.
        if (requestCode != 3823) return
        if (resultCode == Activity.RESULT_OK) {
            listener?.onFilesSelected(listOfNotNull(imageFile))
        } else {
            cleanup()
            listener?.onCancel()
        }
    }

    fun hasRequiredPermissions(context: CameraCapture): Boolean {
        // Both media read permissions from Tiramisu on, the storage write permission before; every
        // one must be granted.
        val requiredPerms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            arrayOf("android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO")
        } else {
            arrayOf("android.permission.WRITE_EXTERNAL_STORAGE")
        }
        var allGranted = true
        for (perm in requiredPerms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                allGranted = false
            }
        }
        // CAMERA joins the check only when the manifest requests it, since an undeclared
        // permission is never granted.
        return if (hasCameraPermission) {
            allGranted && ContextCompat.checkSelfPermission(context, "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED
        } else {
            allGranted
        }
    }

    fun launchCamera() {
        val dir = saveDirectory
        val imageFile = FileFactory.createImageFile(dir, null)
        this.imageFile = imageFile

        // Either failure goes through showError, whose cleanup also deletes a stored imageFile.
        if (imageFile == null || !imageFile.exists()) {
            showError(R.string.err_failed_to_create_camera_image_file)

        } else {
            val intent = Intent("android.media.action.IMAGE_CAPTURE")
            // The authority is the package name plus .sharefileprovider and has to match the app's
            // declared FileProvider, or getUriForFile throws.
            val uri = FileProvider.getUriForFile(
                this, packageName + ".sharefileprovider", imageFile
            )
            intent.putExtra("output", uri)
            // This request code is the one handleActivityResult accepts.
            activity.startActivityForResult(intent, 3823)
        }
    }
}
