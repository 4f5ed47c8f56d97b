package annotation

/**
 * Keys of the sticker packs shown in the sticker panel, in display order (newest first). Saved as
 * {"stickerPack": [...]} by JStickerPackListTypeAdapterForSerialize.
 */
class StickerPackList {
    val stickerPacks: MutableList<String> = ArrayList()

    fun getPacks(): MutableList<String> = stickerPacks
}
