/*
 * Listener that packs exported PDFs into a zip archive and hands it to a share task. onStart and
 * onDismiss do the same cleanup: they hide the progress display and, when the current fragment is
 * a DocumentsFragment with at least one item, leave selection mode. onComplete shows a compressing
 * message and checks that the Documents folder under the share directory exists. It then empties
 * and recreates the Zip folder beside it and writes a timestamped archive there. Only when zipping
 * returns a result does it post a ShareFileTask for the archive.
 */
package app.mainui;

import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;

import app.callback.BaseFileFragment;
import app.callbacks2.ProcessingResultListener;
import app.document.core.DocumentManager;
import app.documents.BaseDocumentsFragment;
import app.documents.DocsGridListItemAdapter;
import app.documents.DocumentsFragment;
import geometry.FileStorage;
import geometry.ZipUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import kotlin.io.FilesKt;

public final class ZipExportCallback implements ProcessingResultListener {
    public final MainActivity activity;

    public ZipExportCallback(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void onStart() {
        MainActivity mainActivity = activity;
        mainActivity.hideProgress();
        BaseFileFragment baseFileFragment = mainActivity.getCurrentFragment();
        // Only DocumentsFragment is matched; any other fragment, or a null one, skips the
        // selection reset.
        BaseDocumentsFragment baseDocumentsFragment = baseFileFragment instanceof DocumentsFragment ? (DocumentsFragment) baseFileFragment : null;
        if (baseDocumentsFragment != null) {
            DocsGridListItemAdapter docsGridListItemAdapter = baseDocumentsFragment.adapter;
            // A missing adapter counts as zero items, and with zero items selection mode is left
            // as it is.
            if ((docsGridListItemAdapter != null ? docsGridListItemAdapter.getItemCount() : 0) > 0) {
                DocsGridListItemAdapter docsGridListItemAdapter2 = baseDocumentsFragment.adapter;
                if (docsGridListItemAdapter2 != null) {
                    docsGridListItemAdapter2.setSelectionMode(false);
                }
            }
        }
    }

    @Override
    public final void onDismiss() {
        MainActivity mainActivity = activity;
        mainActivity.hideProgress();
        BaseFileFragment baseFileFragment = mainActivity.getCurrentFragment();
        // This is the same cleanup as onStart, so a dismissed run leaves the list in the same
        // state as a started one.
        BaseDocumentsFragment baseDocumentsFragment = baseFileFragment instanceof DocumentsFragment ? (DocumentsFragment) baseFileFragment : null;
        if (baseDocumentsFragment != null) {
            DocsGridListItemAdapter docsGridListItemAdapter = baseDocumentsFragment.adapter;
            if ((docsGridListItemAdapter != null ? docsGridListItemAdapter.getItemCount() : 0) > 0) {
                DocsGridListItemAdapter docsGridListItemAdapter2 = baseDocumentsFragment.adapter;
                if (docsGridListItemAdapter2 != null) {
                    docsGridListItemAdapter2.setSelectionMode(false);
                }
            }
        }
    }

    @Override
    public final void onComplete() {
        MainActivity mainActivity = activity;
        mainActivity.showProgressMessage(R.string.msg_compressing_zip);
        // The source is the export folder the PDFs were written to (PageReloadRunnable), and the
        // export runs only if the check on it passes.
        String shareDir = FileStorage.BitmapDecoder.INSTANCE.getShareDirectory();
        String joinPath = FileStorage.INSTANCE.joinPath(shareDir, "Documents");
        if (androidx.activity.ActivityUtils.fileExists(joinPath)) {
            String joinPath2 = FileStorage.INSTANCE.joinPath(shareDir, "Zip");
            File file = new File(joinPath2);
            if (file.exists()) {
                // Deleting the whole Zip folder before recreating it leaves the new archive as the
                // folder's only file.
                FilesKt.deleteRecursively(file);
            }
            file.mkdirs();
            // The pattern gives year-month-day followed by hours, minutes and seconds separated by
            // dots, and this stamp becomes part of the archive's file name.
            String format = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss").format(Long.valueOf(System.currentTimeMillis()));
            DocumentManager documentManager = DocumentManager.INSTANCE;
            MainActivity mainActivity2 = activity;
            documentManager.getClass();
            // The base name "Notebook PDFs " plus the stamp goes through makeDeviceFileName before
            // ".zip" is joined on.
            String format2 = androidx.activity.ValueUtils.concatStrings(documentManager.makeDeviceFileName(mainActivity2, "Notebook PDFs " + format), ".zip");
            String joinPath3 = FileStorage.INSTANCE.joinPath(joinPath2, format2);
            MainActivity mainActivity3 = activity;
            boolean zipped = false;
            try {
                // Success means a non-null result from ZipUtils.zipFile. If the call throws,
                // zipped stays false and no share task is posted.
                zipped = ZipUtils.zipFile(joinPath, joinPath3, Boolean.FALSE) != null;
            } catch (Exception e) {
                // On failure the progress is dismissed here and again below. The error toast is
                // short.
                mainActivity3.hideProgress();
                Toast.makeText(mainActivity3, R.string.err_failed_to_compress_pdfs, Toast.LENGTH_SHORT).show();
            }
            mainActivity3.hideProgress();
            if (zipped) {
                // The share task is posted to the decor view, so it runs on the UI thread after
                // the progress has been hidden. It receives the zip MIME type, the archive file,
                // its path and its name.
                activity.getWindow().getDecorView().post(new ShareFileTask("application/zip", activity, new File(joinPath3), joinPath3, format2));
            }
        } else {
            // Without a Documents folder nothing is zipped, and the progress message is simply
            // removed.
            mainActivity.hideProgress();
        }
    }
}
