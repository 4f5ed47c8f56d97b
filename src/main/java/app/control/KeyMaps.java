/*
 * Holds two untyped ArrayMaps, a primary and a secondary one, both created empty.
 */
package app.control;

import android.util.ArrayMap;

import org.jetbrains.annotations.NotNull;

public final class KeyMaps {

    @NotNull
    public final ArrayMap primaryMap = new ArrayMap();

    @NotNull
    public final ArrayMap secondaryMap = new ArrayMap();
}
