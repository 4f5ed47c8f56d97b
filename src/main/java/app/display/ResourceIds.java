package app.display;

import android.app.Presentation;

public final class ResourceIds extends Presentation {
    /**
     * Same number as PresentationMode.MIRRORING's value, 0.
     */
    public static final int DEFAULT_MODE = 0;

    protected ResourceIds() {
        super(null, null);
    }
}
