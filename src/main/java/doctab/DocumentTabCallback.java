package doctab;

import org.jetbrains.annotations.NotNull;

/**
 * Reports an outcome with one non-null string, for success or failure.
 */
public interface DocumentTabCallback {
    void onSuccess(@NotNull String str);

    void onFailure(@NotNull String str);
}
