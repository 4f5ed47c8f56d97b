/*
 * Keeps an annotation counter in private SharedPreferences reached through the static activity
 * field, which must be set before any call; while it is null, getPreferences returns null and
 * incrementAnnotationCount does nothing.
 */
package app.control;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.Nullable;

public final class SessionHelper {

    @Nullable
    public static Activity activity;

    @Nullable
    public static SharedPreferences getPreferences() {
        Context context = activity;
        if (context != null) {
            return context.getSharedPreferences("belvirix_user_session", Context.MODE_PRIVATE);
        }
        return null;
    }

    public static void incrementAnnotationCount() {
        SharedPreferences preferences = getPreferences();
        // Read and write fetch the preferences separately; a stored 4 becomes 5, and a missing key
        // counts as 0, so the first call stores 1.
        int count = preferences != null ? preferences.getInt("annotations", 0) : 0;
        SharedPreferences editPreferences = getPreferences();
        SharedPreferences.Editor edit = editPreferences != null ? editPreferences.edit() : null;
        if (edit != null) {
            edit.putInt("annotations", count + 1);
        }
        if (edit != null) {
            // commit writes synchronously before returning; its success flag is not checked.
            edit.commit();
        }
    }
}
