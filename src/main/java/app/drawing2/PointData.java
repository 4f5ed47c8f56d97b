/*
 * Holds a mutable 2D point whose x and y fields Gson reads and writes under the keys "x" and "y".
 * toPointF copies the point into a fresh Android PointF, so later edits to either object do not
 * affect the other.
 */
package app.drawing2;

import android.graphics.PointF;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.jetbrains.annotations.NotNull;

public class PointData {
    @Expose
    @SerializedName("x")
    private float x;
    @Expose
    @SerializedName("y")
    private float y;

    public PointData(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Leaves both coordinates at 0, and gives Gson a no-arg constructor to use before it fills the
     * fields.
     */
    public PointData() {
    }

    public final float getX() {
        return this.x;
    }

    public final float getY() {
        return this.y;
    }

    public final void setX(float x) {
        this.x = x;
    }

    public final void setY(float y) {
        this.y = y;
    }

    @NotNull
    public final PointF toPointF() {
        return new PointF(this.x, this.y);
    }
}
