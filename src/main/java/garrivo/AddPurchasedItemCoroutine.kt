package garrivo

import android.content.Context
import android.util.Log
import app.draroria.ResultCallback
import app.download2.DownloadUrlFetcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AddPurchasedItemCoroutine(
    private val context: Context,
    private val brandToPassword: Map<String, String>,
    private val productIds: List<String>,
    private val onComplete: () -> Unit,
) {

    suspend fun addPurchasedItemIfNotExist() {
        var downloadToken: String? = null

        val resultCallback = object : ResultCallback {
            override fun onSuccess(obj: Any) {
                // The token goes into the captured var so the coroutine launched below can read
                // it; the cast throws ClassCastException if the fetcher delivers something other
                // than a String.
                downloadToken = obj as String

                // fetchBrandKey is a suspend function and this onSuccess is not, so the loop runs
                // inside a newly launched coroutine.
                CoroutineScope(Dispatchers.IO).launch {
                    for (productId in productIds) {
                        val token = downloadToken
                        val components = productId.split(".")
                        // Example: "a.brand.item" splits into three parts and yields "brand"; an
                        // ID with fewer than three dot-separated parts yields null.
                        val brandKey = if (components.size >= 3) components[1] else null

                        val brandToCopyright = mutableMapOf<String, String>()
                        val registeredCopyright = brandToCopyright[brandKey]
                        if (registeredCopyright != null) {
                            GarriVoBrandKeys.addPurchasedItem(context, productId, registeredCopyright)
                            continue
                        }

                        // IDs with a null brand segment, or an empty one such as "a..b", are
                        // skipped without a fetch.
                        if (brandKey.isNullOrEmpty()) continue

                        val brandCallback = object : ResultCallback {
                            override fun onSuccess(obj: Any) {
                                val copyright = obj as String
                                GarriVoBrandKeys.addPurchasedItem(context, productId, copyright)

                                if (!brandToCopyright.contains(brandKey)) {
                                    brandToCopyright[brandKey] = copyright
                                }

                                onComplete()
                            }

                            override fun onError(errorMessage: String?) {
                                onComplete()
                                Log.d("addPurchasedItemIfNotExist brand key fail", "errorMessage : $errorMessage")
                            }

                            override fun onCancel() {
                                onComplete()
                            }
                        }

                        // token!! throws if downloadToken is null; it was set from the success
                        // object just before the launch.
                        GarriVoBrandKeys.fetchBrandKey(context, token!!, brandKey, brandCallback)
                    }
                }
            }

            override fun onError(errorMessage: String?) {
                onComplete()
                Log.d("addPurchasedItemIfNotExist token fail", "errorMessage : $errorMessage")
            }

            override fun onCancel() {
                onComplete()
            }
        }

        DownloadUrlFetcher.fetchDownloadUrl(context, brandToPassword, resultCallback)
    }
}
