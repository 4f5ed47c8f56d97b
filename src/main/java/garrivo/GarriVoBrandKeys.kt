package garrivo

import android.content.Context
import app.text.ServiceConfig
import app.draroria.ResultCallback
import app.education2.EduClient
import app.drawing.model.CopyrightPolicy
import app.drawing.model.DialogTypes
import app.drawing.model.DocumentRegistry
import app.drawing.model.DropOutcome
import app.network.result.Result
import app.network2.ApiClient
import com.belvirix.flexcilnote.edu.R
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException

object GarriVoBrandKeys {
    /**
     * Shared by all callers of this object; additions and the snapshot in getPurchasedItems both
     * lock on this list.
     */
    private val purchasedItems: ArrayList<PurchasedItem> = ArrayList()

    /**
     * A fixed policy passed as allowedActions with every registration made in addPurchasedItem.
     */
    private val dialogOptions = CopyrightPolicy(
        allowManualCopyrightEntry = true,
        allowManualRegistration = true,
        allowReturnToExistingKeys = true,
        sharedCopyrightCode = true,
        exposeExportPackage = false,
        preventViewing = true,
        sharedPasswordCode = false,
        alwaysRegisterNewBrands = true,
    )

    /**
     * Passed as contextualMessages with every registration made in addPurchasedItem.
     */
    private val dialogTypes: DialogTypes = DialogTypes(
        exportPackageOutcome = DropOutcome.TOAST,
        openAttemptOutcome = DropOutcome.TOAST,
        governanceRefusalOutcome = DropOutcome.TOAST,
        saveDismissalOutcome = DropOutcome.TOAST_ONCE,
        quotaExhaustedOutcome = DropOutcome.TOAST_ONCE,
    )

    /** The purchased items recorded so far (a snapshot). */
    fun getPurchasedItems(): List<PurchasedItem> = synchronized(purchasedItems) { ArrayList(purchasedItems) }

    fun addPurchasedItem(context: Context, productId: String, copyrightKey: String) {
        for (purchasedItem in purchasedItems) {
            // Product IDs compare case-insensitively, so after "A.B.C" is recorded, a call with
            // "a.b.c" returns without registering or saving anything.
            if (purchasedItem.productId.lowercase() == productId.lowercase()) {
                return
            }
        }

        val requestedCopyright = DocumentRegistry.findEntry(copyrightKey)
        if (requestedCopyright == null) {
            DocumentRegistry.register(
                searchableId = productId,
                copyrightName = copyrightKey,
                registeredId = productId,
                ciphertext = copyrightKey,
                allowedActions = dialogOptions,
                contextualMessages = dialogTypes,
                pinnedLabel = false,
                registerCopyright = true,
            )
        }

        synchronized(purchasedItems) {
            purchasedItems.add(PurchasedItem(productId, copyrightKey))
            // The whole list is saved again on every addition, inside the lock, so another
            // addition cannot change it while it is being written.
            PurchasedItemStorage.savePurchasedItems(context, purchasedItems)
        }
    }

    suspend fun fetchBrandKey(context: Context, token: String, brandKey: String, callback: ResultCallback) {
        val apiService = ApiClient.service
        // Example: brand key "brand" gives the endpoint "store/info/brand", which resolves against
        // the base URL set below.
        val endpoint = "store/info/%s".format(brandKey)
        // A new service is built on every call so that this call's token interceptor is attached
        // to it.
        val authInterceptor = ApiClient.AuthInterceptor(jwt = token)
        val builder = ServiceConfig(false)
        builder.baseUrl = EduClient.baseUrl("notestore.api.url", "https://api.notestore.example/v2/")
        builder.interceptors.add(authInterceptor)
        val localService = ApiClient.createService(builder)
        when (val apiResult = localService.request(endpoint)) {
            is Result.Success -> {
                try {
                    val contentList = apiResult.body
                    if (contentList?.copyrightKey != null) {
                        callback.onSuccess(contentList.copyrightKey)
                    } else {
                        callback.onError("body is empty")
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                    callback.onError("get content list is fault.")
                }
            }

            is Result.ApiError -> {
                // Example: code 404 selects the request-failed string and 503 selects the
                // server-error string, each formatted with the code; any other code gets the
                // generic unknown-error text.
                val message = when (apiResult.code) {
                    in 400..499 -> context.getString(R.string.dmc_api_request_failed, apiResult.code)
                    in 500..599 -> context.getString(R.string.dmc_api_server_error, apiResult.code)
                    else -> context.getString(R.string.dmc_network_error_unknown)
                }

                callback.onError(message)
            }

            is Result.NetworkError -> {
                // Known exception types map to localized messages; any other type falls back to
                // its own message, then to the generic text.
                val message = when (apiResult.exception) {
                    is UnknownHostException -> context.getString(R.string.err_failed_connect_network)
                    is SocketTimeoutException -> context.getString(R.string.dmc_network_error_server_timeout)
                    is SSLHandshakeException -> context.getString(R.string.err_network_ssl_handshake_invalidtime)
                    else -> apiResult.exception.message ?: context.getString(R.string.dmc_network_error_unknown)
                }

                callback.onError(message)
            }

            else -> throw UnsupportedOperationException("Occurred Error while getGarriVoBrandKey()")
        }
    }
}
