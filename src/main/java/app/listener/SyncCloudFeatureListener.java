/*
 * Refreshes the sync-cloud settings layout's cloud account UI when a feature flag changes. The
 * refresh runs on both the enabled and the disabled callbacks, and each makes the same call.
 */
package app.listener;

import com.belvirix.flexcilnote.ui.slideup.SettingSyncCloudLayout;

import app.flags.FeatureFlags;

public final class SyncCloudFeatureListener implements FeatureFlags.ChangeListener {
    public final SettingSyncCloudLayout layout;

    public SyncCloudFeatureListener(SettingSyncCloudLayout layout) {
        this.layout = layout;
    }

    @Override
    public final void onEnabled() {
        layout.updateCloudAccountUI();
    }

    @Override
    public final void onDisabled() {
        layout.updateCloudAccountUI();
    }
}
