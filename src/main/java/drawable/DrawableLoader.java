package drawable;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.appcompat.content.res.AppCompatResources;

/**
 * Stateless wrapper; every call goes through AppCompatResources, nothing is cached here.
 */
public final class DrawableLoader {
    public static Drawable loadDrawable(@NonNull Context context, int drawableId) {
        return AppCompatResources.getDrawable(context, drawableId);
    }
}
