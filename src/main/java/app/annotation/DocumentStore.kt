package app.annotation

/**
 * Collects, over one export run, whether copyright-marked images were written and which copyright
 * keys they carry; the export callbacks read it to warn that copyrighted objects were included.
 */
class DocumentStore {
    /** Set by [AppStartupHelper] when a page drew an image that carries a copyright key. */
    var hasImages: Boolean = false

    /** Distinct copyright keys of the images written so far. */
    val imageKeys: ArrayList<String> = ArrayList()

    // The export callbacks read the same state under these names.
    val copyrightEnabled: Boolean get() = hasImages
    val includesCopyrightObject: Boolean get() = hasImages
    val flag: Boolean get() = hasImages
}
