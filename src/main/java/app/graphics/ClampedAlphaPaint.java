/*
 * Paint subclass that clamps any alpha to 0..255 before applying it, and sets a Porter-Duff
 * transfer mode at construction. setTextLocales is overridden to do nothing, so locale lists
 * passed to it are dropped.
 */
package app.graphics;

import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Build;
import android.os.LocaleList;

import androidx.annotation.NonNull;

import app.geometry.PointConstants;

public final class ClampedAlphaPaint extends Paint {
    @Override
    public final void setTextLocales(@NonNull LocaleList localeList) {
    }

    @Override // android.graphics.Paint
    public final void setAlpha(int i) {
        if (Build.VERSION.SDK_INT < 30) {
            // Older versions: write the clamped alpha straight into the color's top byte
            int color = getColor();
            PointF pointF = PointConstants.POINT;
            // Example: i = 300 clamps to 255, and a color of 0x80FF0000 becomes 0xFFFF0000, since
            // the mask keeps the low 24 RGB bits.
            setColor((Math.max(0, Math.min(255, i)) << 24) | (color & 0xffffff));
        } else {
            PointF pointF = PointConstants.POINT;
            super.setAlpha(Math.max(0, Math.min(255, i)));
        }
    }

    public ClampedAlphaPaint(PorterDuff.Mode mode, int i) {
        // Flag value 1 is Paint.ANTI_ALIAS_FLAG.
        super(1);
        setXfermode(new PorterDuffXfermode(mode));
    }

    public ClampedAlphaPaint(PorterDuff.Mode mode) {
        setXfermode(new PorterDuffXfermode(mode));
    }
}
