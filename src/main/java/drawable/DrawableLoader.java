package drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.p0_2;

/**
 * Stateless wrapper; every call goes through p0_2.c(), nothing is cached here.
 */
public final class DrawableLoader {
    public static Drawable loadDrawable(@NonNull Context context, int drawableId) {
        return p0_2.c().e(context, drawableId);
    }
}
