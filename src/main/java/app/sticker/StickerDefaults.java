/*
 * One shared StickerProvider instance that adds nothing to its parent class.
 */
package app.sticker;

import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider;

import org.jetbrains.annotations.NotNull;

public final class StickerDefaults extends StickerProvider {

    @NotNull
    public static final StickerDefaults INSTANCE = new StickerDefaults();

}
