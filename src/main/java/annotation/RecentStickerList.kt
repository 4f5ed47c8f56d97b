package annotation

/**
 * Recently used stickers as (pack key, sticker key) pairs, most recent first. Saved as
 * {"recents": [{"first", "second"}, ...]} by JStickerPackRecentListTypeAdapterForSerialize.
 */
class RecentStickerList {
    val recents: MutableList<Pair<String, String>> = ArrayList()

    fun getStickers(): MutableList<Pair<String, String>> = recents
}
