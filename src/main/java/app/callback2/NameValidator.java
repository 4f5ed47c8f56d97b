/*
 * Callback contract with isValidName, which takes a non-null name, and a no-argument onCancel.
 */
package app.callback2;

import org.jetbrains.annotations.NotNull;

public interface NameValidator {
    boolean isValidName(@NotNull String name);

    void onCancel();
}
