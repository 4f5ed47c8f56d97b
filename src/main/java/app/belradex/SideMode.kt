package app.belradex

/** Which panel the side container shows: the PDF info content, text search, or sticker packs. */
enum class SideMode {
    PDF_INFO,
    PDF_SEARCH,
    STICKERPACK
}
