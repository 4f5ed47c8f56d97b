// Stand-in for Android's media provider (MediaStore, authority "media"), which Robolectric does not
// have: rows inserted into a collection (such as MediaStore.Downloads) are kept in memory and their
// bytes go to a file of that name in the public Downloads folder. Register it with
// Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY).
package example.mediastore

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class MediaStoreStandIn : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate(): Boolean = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        val row = ContentValues(values ?: ContentValues())
        val id = rows.size + 1L
        row.put(MediaStore.MediaColumns._ID, id)
        row.put(MediaStore.MediaColumns.DATA, File(folder, row.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "$id").path)
        rows.add(row)
        return ContentUris.withAppendedId(uri, id)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
        val row = rows.getOrNull(ContentUris.parseId(uri).toInt() - 1) ?: return null
        return ParcelFileDescriptor.open(File(row.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Unlike the real media provider, this ignores projection, selection and sort order, returning
     * every row with these four columns.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA)
        return MatrixCursor(columns).apply {
            rows.forEach { row -> addRow(columns.map { row.get(it) }) }
        }
    }

    override fun getType(uri: Uri): String? =
        rows.getOrNull(ContentUris.parseId(uri).toInt() - 1)?.getAsString(MediaStore.MediaColumns.MIME_TYPE)

    /**
     * Unlike the real provider, update and delete here change nothing and return 0.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int = 0

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int = 0
}
