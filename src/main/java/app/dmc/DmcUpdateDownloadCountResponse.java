/*
 * Gson-mapped response carrying a single boolean result. Equality, hash and string form all depend
 * on that one field.
 */
package app.dmc;

import com.google.gson.annotations.SerializedName;
import org.jetbrains.annotations.NotNull;

public final class DmcUpdateDownloadCountResponse {

    /**
     * Gson fills this from the JSON key "result". It stays false when the key is absent.
     */
    @SerializedName("result")
    private boolean result;

    @Override
    @NotNull
    public String toString() {
        return "DMCUpdateDownloadCountResponse(result=" + this.result + ")";
    }

    @Override
    public int hashCode() {
        return Boolean.hashCode(this.result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof DmcUpdateDownloadCountResponse && this.result == ((DmcUpdateDownloadCountResponse) obj).result;
    }

    public final boolean getResult() {
        return this.result;
    }
}
