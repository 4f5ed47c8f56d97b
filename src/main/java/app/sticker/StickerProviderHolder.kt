/*
 * Holds the sticker provider behind a Kotlin lazy, so the choice is made and the instance built on
 * first read, and every later read returns that same instance.
 */
package app.sticker

import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerPackManager
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider

class StickerProviderHolder {
    // Picks the sticker provider matching the application id
    val lazyProvider: Lazy<StickerProvider> = lazy {
        if ("com.belvirix.flexcilnote.edu" == "com.belvirix.flexcilnote.edu" ||
            "com.belvirix.flexcilnote.edu" == "com.belvirix.flexcilnote"
        ) {
            StickerPackManager
        } else if ("com.belvirix.flexcilnote.edu" == "com.belvirix.sconnapp") {
            SConnStickerProvider
        } else {
            StickerProvider()
        }
    }

    /** The provider, as the sticker views read it. */
    val stickerAdapter: StickerProvider
        /**
         * JvmName gives this getter its own JVM name, which keeps it from clashing with
         * getStickerAdapter().
         */
        @JvmName("stickerAdapterValue") get() = getStickerAdapter()

    fun getStickerAdapter(): StickerProvider {
        return this.lazyProvider.value
    }
}
