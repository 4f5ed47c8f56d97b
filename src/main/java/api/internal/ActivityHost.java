package api.internal;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.NonNull;

/**
 * This interface provides access to a host Activity.
 */
public interface ActivityHost {

    /**
     * Get a reference to the host Activity.
     *
     * @return The host Activity.
     */
    Activity getActivity();

    /**
     * Start an Intent so that some action can occur in another application and an Activity result can be returned back.
     * This method is the same as the startActivityForResult method in Activity.
     *
     * @param intent Intent that can start the Activity.
     * @param requestCode Request code of the Activity.
     */
    void startActivityForResult(@NonNull Intent intent, int requestCode);
}
