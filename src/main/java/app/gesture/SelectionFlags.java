/*
 * Mutable holder of two flags, an int and two strings, strings starting empty.
 */
package app.gesture;

import org.jetbrains.annotations.NotNull;

public final class SelectionFlags {

    public boolean primaryFlag;

    public boolean secondaryFlag;

    public int value;

    @NotNull
    public String primaryText = "";

    @NotNull
    public String secondaryText = "";
}
