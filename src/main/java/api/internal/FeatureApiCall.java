/*
 * Abstract API call whose subclasses report, for a given connection, whether they can run and
 * which features they require.
 */
package api.internal;

import com.google.android.gms.common.Feature;

public abstract class FeatureApiCall extends ApiCall {

    public abstract boolean isAvailable(ApiClientConnection apiClient);

    public abstract Feature[] getRequiredFeatures(ApiClientConnection apiClient);

    protected FeatureApiCall() {
        super(0);
    }
}
