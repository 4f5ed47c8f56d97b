/*
 * Immutable map key built from an API, its options and a tag. Equality compares all three fields
 * with null-tolerant checks. The hash is computed once in the constructor from the same three
 * fields, so equal keys always report equal hashes. All fields are final, so the cached value
 * cannot go stale.
 */
package api.internal;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.internal.Objects;

import java.util.Arrays;

public final class ApiKey<O extends Api.ApiOptions> {
    public final String tag;
    public final Api api;
    public final Api.ApiOptions apiOptions;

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
        return Objects.equal(api, apiKey.api)
                && Objects.equal(apiOptions, apiKey.apiOptions)
                && Objects.equal(tag, apiKey.tag);
    }

    public final int hashCode() {
        return hashCode;
    }

    public final int hashCode;

    public ApiKey(final Api api, final Api.ApiOptions apiOptions, final String tag) {
        this.api = api;
        this.apiOptions = apiOptions;
        this.tag = tag;
        // The array order (api, options, tag) fixes the hash. It must cover exactly the fields
        // that equals compares, or equal keys could land in different hash buckets.
        this.hashCode = Arrays.hashCode(new Object[]{this.api, this.apiOptions, this.tag});
    }
}
