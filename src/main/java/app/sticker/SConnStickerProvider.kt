package app.sticker

import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerProvider

/**
 * Sticker source of the partner-brand build (application id com.belvirix.sconnapp); that build
 * ships no packs of its own, so it serves what the base provider serves.
 */
object SConnStickerProvider : StickerProvider()
