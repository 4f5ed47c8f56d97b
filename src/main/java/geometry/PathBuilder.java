package geometry;

import android.graphics.Path;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

/**
 * Implementations turn a list of points into one Path drawn at the given stroke width.
 */
public interface PathBuilder {
    Path buildPath(@NotNull ArrayList points, float width);
}
