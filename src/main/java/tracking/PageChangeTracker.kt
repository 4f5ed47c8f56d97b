package tracking

import app.pdf.settings.AppConfig

/**
 * Records pages whose annotations changed, so the global search index takes them up again
 * (the pages wait in AppConfig's list of pages to sync).
 */
class PageChangeTracker private constructor() {

    fun markPageChanged(docKey: String, pageKey: String) {
        val pages = AppConfig.toolStore
        pages.addNeedSyncPageKey(docKey, pageKey)
        pages.save()
    }

    companion object {
        @JvmStatic
        val instance = PageChangeTracker()
    }
}
