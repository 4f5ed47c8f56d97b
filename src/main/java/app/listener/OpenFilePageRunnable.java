/*
 * Opens a search hit at a given page when it runs on the search layout. It clears the layout's
 * pending-delay flag and resolves the file key through the document manager to a document key. A
 * folder is then opened inside the layout; anything else goes to the document manager's open
 * attempt. A failed attempt shows a toast. A successful one hands the page index and page key to
 * the main activity, unless the item is a locked PDF with document info. A missing item or
 * document key ends the run silently.
 */
package app.listener;

import android.content.Context;
import android.widget.Toast;

import com.belvirix.flexcilnote.MainActivity;
import com.belvirix.flexcilnote.edu.R;
import com.belvirix.flexcilnote.ui.slideup.SearchDocumentLayout;
import com.belvirix.flexciljsonmodel.jsonmodel.document.DocumentInfo;

import app.control.KeyMaps;
import app.document.core.DocumentManager;
import app.fileitem.FileItem;

import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;

public final class OpenFilePageRunnable implements Runnable {
    public final SearchDocumentLayout layout;
    public final String fileKey;
    public final int pageIndex;
    public final String pageKey;

    public OpenFilePageRunnable(SearchDocumentLayout layout, String fileKey, int pageIndex, String pageKey) {
        this.layout = layout;
        this.fileKey = fileKey;
        this.pageIndex = pageIndex;
        this.pageKey = pageKey;
    }

    @Override
    public final void run() {
        SearchDocumentLayout layout = this.layout;
        // The flag is reset before any early return, so it is cleared whatever the outcome of this
        // run.
        layout.isDelayPending = false;
        FileItem item = DocumentManager.INSTANCE.findFileItem(this.fileKey, true);
        if (item != null) {
            String documentKey = item.getDocumentKey();
            if (documentKey != null) {
                FileItem fileItem = DocumentManager.INSTANCE.getFileItem(documentKey, true);
                // A directory is browsed within the search layout instead of being opened as a
                // document.
                if (fileItem != null && fileItem.isDirectory()) {
                    layout.openFileItem(documentKey);
                } else {
                    // The pair's first value is a Boolean success flag and its second an optional
                    // error message, as the casts below require.
                    Pair pair = DocumentManager.INSTANCE.tryOpen(documentKey);
                    if (!(Boolean) pair.getFirst()) {
                        String message = (String) pair.getSecond();
                        Context context = layout.getContext();
                        Toast open;
                        // Prefers the message returned by tryOpen and falls back to the generic
                        // cannot-open string when it is null.
                        if (message != null) {
                            open = Toast.makeText(context, message, Toast.LENGTH_SHORT);
                        } else {
                            open = Toast.makeText(context, R.string.error_cant_open_file_key, Toast.LENGTH_SHORT);
                        }

                        open.show();
                    } else {
                        // A locked PDF whose document info exists returns inside this block, so no
                        // page-targeted open happens; with null document info it falls through to
                        // the normal open.
                        if (fileItem != null && fileItem.isLockedPdf()) {
                            DocumentInfo document = fileItem.getDocument();
                            if (document != null) {
                                Iterator<Map.Entry<String, String>> iterator = document.getAttachments().entrySet().iterator();
                                if (iterator.hasNext()) {
                                    String key = iterator.next().getKey();
                                }

                                return;
                            }
                        }

                        // Carries the target page into the open request: the index goes in the
                        // primary map and the key in the secondary map.
                        KeyMaps keyMaps = new KeyMaps();
                        keyMaps.primaryMap.put("openfilepageindex", this.pageIndex);
                        keyMaps.secondaryMap.put("openfilepagekey", this.pageKey);
                        Context context = layout.getContext();
                        MainActivity activity;
                        // Only a MainActivity context can open the document; any other context
                        // ends the run with nothing opened.
                        if (context instanceof MainActivity) {
                            activity = (MainActivity) context;
                        } else {
                            activity = null;
                        }

                        if (activity != null) {
                            activity.openDocument(documentKey, keyMaps, NoOpCallback.INSTANCE);
                        }
                    }
                }
            }
        }

    }
}
