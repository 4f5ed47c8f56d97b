/*
 * Coroutine body that copies a local file into the shared Downloads collection through MediaStore
 * and reports the outcome through a DownloadCallback. A row is inserted first as pending, the
 * bytes are streamed into it, then the pending flag is cleared and the name the store assigned is
 * read back for onSuccess. A missing source file deletes the inserted row and calls onFailure. The
 * RemoteFetcher's context supplies the ContentResolver, and invoke builds a fresh instance through
 * create before running invokeSuspend.
 */
package app.control;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import common.IoCloser;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.DebugMetadata;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

import kotlinx.coroutines.CoroutineScope;

import org.jetbrains.annotations.NotNull;

@DebugMetadata(c = "com.belvirix.flexcilnote.utils.DownloadRepository$_fileToDownload$2", f = "DownloadRepository.kt", l = {}, m = "invokeSuspend")
public final class FileDownloadTask extends SuspendLambda implements Function2<CoroutineScope, Continuation<? super Unit>, Object> {

    // Values captured when the task is built; create copies all five into each new instance, and
    // callback is null-checked before every use.
    public final RemoteFetcher repository;
    public final String sourcePath;
    public final DownloadCallback callback;
    public final String displayName;
    public final String mimeType;

    public FileDownloadTask(RemoteFetcher remoteFetcher, String sourcePath, DownloadCallback downloadCallback, String displayName, String mimeType, Continuation<? super FileDownloadTask> continuation) {
        // The arity 2 matches Function2: a CoroutineScope plus the completion continuation.
        super(2, (Continuation) continuation);
        this.repository = remoteFetcher;
        this.sourcePath = sourcePath;
        this.callback = downloadCallback;
        this.displayName = displayName;
        this.mimeType = mimeType;
    }

    @Override
    public final Object invoke(CoroutineScope coroutineScope, Continuation<? super Unit> continuation) {
        // Each call runs on a new instance from create, so the captured fields are reused but no
        // per-run state carries over; Unit is the initial resume value.
        return ((FileDownloadTask) (Object) create(coroutineScope, continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    @NotNull
    public final Continuation<Unit> create(Object obj, @NotNull Continuation<?> continuation) {
        RemoteFetcher remoteFetcher = this.repository;
        String path = this.sourcePath;
        DownloadCallback downloadCallback = this.callback;
        String name = this.displayName;
        String type = this.mimeType;
        return (Continuation<Unit>) (Continuation) new FileDownloadTask(remoteFetcher, path, downloadCallback, name, type, (Continuation) continuation);
    }

    @Override
    public final Object invokeSuspend(@NotNull Object obj) {
        try {
            // Rethrows if the value resumed with is a failure result; this body has no suspension
            // points, so otherwise the value is unused.
            ResultKt.throwOnFailure(obj);
            Object result = null;
            // The entry stays pending (hidden) until the copy has finished.
            ContentValues contentValues = new ContentValues();
            contentValues.put("_display_name", this.displayName);
            contentValues.put("mime_type", this.mimeType);
            contentValues.put("is_pending", new Integer(1));
            RemoteFetcher remoteFetcher = this.repository;
            ContentResolver contentResolver = remoteFetcher.context.getContentResolver();
            // Insert can return null instead of a row URI; the copy branch below then reports
            // failure and throws.
            Uri uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, contentValues);
            // Existence is checked only after the insert, so the missing-file branch has to delete
            // the row just created.
            boolean exists = new File(this.sourcePath).exists();
            DownloadCallback downloadCallback = this.callback;
            if (exists) {
                FileInputStream fileInputStream = new FileInputStream(this.sourcePath);
                // With no row to write into, the failure is reported and the input closed, leaving
                // result null so the exception below fires.
                if (uri == null && downloadCallback != null) {
                    downloadCallback.onFailure(this.displayName);
                }
                if (uri == null) {
                    fileInputStream.close();
                }
                if (uri != null) {
                    OutputStream outputStream = contentResolver.openOutputStream(uri);
                    if (outputStream != null) {
                        try {
                            // Copies in 4096-byte chunks until read returns -1 at end of stream; a
                            // 10,000-byte file takes reads of 4096, 4096 and 1808 bytes.
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int read = fileInputStream.read(buffer);
                                if (read < 0) {
                                    break;
                                }
                                outputStream.write(buffer, 0, read);
                            }
                            outputStream.close();
                            Unit unit = Unit.INSTANCE;
                        } catch (Throwable error) {
                            try {
                                throw error;
                            } finally {
                                IoCloser.closeSuppressed(outputStream, error);
                                contentResolver.delete(uri, null, null);
                                fileInputStream.close();
                            }
                        }
                        IoCloser.closeSuppressed(outputStream, null);
                    }
                    fileInputStream.close();
                    // Clearing first means the update sends only is_pending = 0, publishing the
                    // finished row without resending the name and MIME type.
                    contentValues.clear();
                    contentValues.put("is_pending", new Integer(0));
                    contentResolver.update(uri, contentValues, null, null);
                    // Read back the name the media store actually gave the file.
                    String name;
                    Cursor cursor = null;
                    // Content URIs are queried for _display_name because the store can give the
                    // file a name other than the one requested; file URIs carry the name in their
                    // last path segment.
                    if (!StringsKt.equals(uri.getScheme(), "file", false)) {
                        try {
                            cursor = remoteFetcher.context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null);
                            // A null or empty cursor leaves name null, so the display name
                            // requested at insert is reported instead.
                            name = cursor != null && cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("_display_name")) : null;
                        } catch (Throwable queryError) {
                            // The cursor is closed on both the error path and the normal path.
                            if (cursor != null) {
                                cursor.close();
                            }
                            throw queryError;
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    } else {
                        name = uri.getLastPathSegment();
                    }
                    String fileName = name != null ? name : this.displayName;
                    if (downloadCallback != null) {
                        downloadCallback.onSuccess(fileName);
                        result = Unit.INSTANCE;
                    }
                }
                // Result is set only beside onSuccess, so this throws when insert returned no URI
                // or when no callback was given.
                if (result == null) {
                    throw new RuntimeException("MediaStore failed for some reason");
                }
            } else {
                // Removes the pending row so no empty entry is left behind for a source that does
                // not exist.
                if (uri != null) {
                    contentResolver.delete(uri, null, null);
                }
                // Without a callback this branch returns null rather than Unit.
                if (downloadCallback == null) {
                    return null;
                }
                downloadCallback.onFailure(this.displayName);
            }
            return Unit.INSTANCE;
        } catch (Throwable throwable) {
            // The throw statement only satisfies the compiler; sneakyThrow itself throws before it
            // could return.
            throw sneakyThrow(throwable);
        }
    }

    /** Rethrows checked exceptions unchanged, since invokeSuspend cannot declare them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
