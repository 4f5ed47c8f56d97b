package app.display;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Display;
import android.widget.ImageView;

/**
 * The editor's presentation on an external display (PresentationMode.PRESENTATION): the page on
 * screen alone, without the tools.
 */
public final class ResourceIds extends Presentation {
    /**
     * Same number as PresentationMode.MIRRORING's value, 0.
     */
    public static final int DEFAULT_MODE = 0;

    private final ImageView pageView;

    public ResourceIds(Context outerContext, Display display) {
        super(outerContext, display);
        pageView = new ImageView(getContext());
        pageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(pageView);
    }

    /** Shows the page the editor shows. */
    public void showPage(Bitmap page) {
        pageView.setImageBitmap(page);
    }
}
