package api.internal;

import java.util.Arrays;

/**
 * Map key for one API client: equal when api, options and tag are all equal.
 */
public final class ApiKey<O extends com.google.android.gms.common.api.a_2.c_2> {
    public final String tag;
    public final com.google.android.gms.common.api.a_2 api;
    public final com.google.android.gms.common.api.a_2.c_2 apiOptions;

    /**
     * Compares the same three fields that feed the cached hash, so equal keys always share a hash
     * code.
     */
    public final boolean equals(final Object o) {
        if (o == null) {
            return false;
        }
        if (o == this) {
            return true;
        }
        if (!(o instanceof ApiKey)) {
            return false;
        }
        final ApiKey apiKey = (ApiKey)o;
        return com.google.android.gms.common.internal.i_2.a(api, apiKey.api)
                && com.google.android.gms.common.internal.i_2.a(apiOptions, apiKey.apiOptions)
                && com.google.android.gms.common.internal.i_2.a(tag, apiKey.tag);
    }

    public final int hashCode() {
        return hashCode;
    }

    /**
     * Computed once in the constructor; the fields are final, so it cannot go stale.
     */
    public final int hashCode;

    public ApiKey(final com.google.android.gms.common.api.a_2 api, final com.google.android.gms.common.api.a_2.c_2 apiOptions, final String tag) {
        this.api = api;
        this.apiOptions = apiOptions;
        this.tag = tag;
        this.hashCode = Arrays.hashCode(new Object[]{this.api, this.apiOptions, this.tag});
    }
}
