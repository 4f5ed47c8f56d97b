/*
 * Lists the owned products that can be restored, followed by a restore row, and answers row taps
 * as the list's callback. The adapter is built lazily by PurchaseRestoreFactory with this layout
 * as its callback. Inflation attaches it to the list and loads the rows. The host registers itself
 * as listener to perform the restore. A tapped product row first needs the storage or media read
 * permissions, and the restore row's effect depends on its position.
 */
package com.belvirix.flexcilnote.store.layout

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import billing.ProductIds
import app.purchase.store.StoreLauncher
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.store.BelvirixStoreActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.store.product.TrashListPopup
import app.store.product.TrashListPopup.TrashAction
import app.store.product.TrashListPopup.TrashListCallback
import app.store.product.TrashListPopup.PurchaseRestoreListItem as TrashListItem
import store.purchase.PurchaseRestoreFactory
import purchase.PurchaseRestoreListener

class StorePurchaseRestoreLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs), TrashListCallback {

    /**
     * Lazily created, and first used in onFinishInflate, so rows only show after inflation.
     */
    val adapter = lazy(PurchaseRestoreFactory(this))

    private val storeProductListAdapter: TrashListPopup
        get() = adapter.value

    val items = ArrayList<TrashListItem>()

    override fun onFinishInflate() {
        super.onFinishInflate()

        this.findViewById<RecyclerView>(R.id.rv_purchase_restore)
            .adapter = storeProductListAdapter

        loadItems()
    }

    /** (Re)builds the rows from the products owned now; the store calls it once purchases change. */
    fun loadItems() {
        items.clear()

        // toSet drops duplicate ids and keeps their first order. Example: ids [a, a, b] give rows
        // for a and b once each.
        val productIds = ProductIds.ids.toSet()
        if (productIds.isNotEmpty()) {
            for (productId in productIds) {
                // True for every id other than the two compared here. It is passed as the row's
                // fourth argument.
                val ignorePurchaseA = productId != "com.belvirix.flexcilnote.standard" &&
                        productId != "flexcilnote.premium"
                val title = StoreLauncher.getProductTitle(context, productId)

                // Skips the protected id and any id whose looked-up title equals the id itself. If
                // every id is skipped, no EMPTY row is added and the list holds only the restore
                // row.
                if ((productId != "flexcilnote.protected") && (productId != title)) {
                    items.add(
                        TrashListItem(
                            TrashAction.ITEM,
                            productId,
                            title,
                            ignorePurchaseA,
                            null
                        )
                    )
                }
            }

        } else {
            // An EMPTY row is added only when there are no ids at all.
            items += TrashListItem(
                viewType = TrashAction.EMPTY
            )
        }

        // The restore row is always last, whatever came before it.
        items += TrashListItem(
            viewType = TrashAction.RESTORE
        )

        val listAdapter = storeProductListAdapter
        listAdapter.setItems(items)
        listAdapter.notifyDataSetChanged()
    }

    /**
     * When it is null, tapping restore at position 0 does nothing.
     */
    var listener: PurchaseRestoreListener? = null

    fun setPurchaseRestoreListener(listener: PurchaseRestoreListener) {
        this.listener = listener
    }

    override fun onAction(trashAction: TrashAction, position: Int) {
        // Positions out of range, or entries that are not restore items, are ignored.
        val item = storeProductListAdapter.items.getOrNull(position) as? TrashListItem ?: return

        when (trashAction) {
            TrashAction.ITEM -> {
                // Assumes the view sits in BelvirixStoreActivity; any other host makes this cast
                // throw.
                val context1 = context as BelvirixStoreActivity

                // A permission counts as missing when the check does not return 0 (granted). API
                // 33 and up checks the three media-read permissions, and older versions check
                // external storage write and read.
                val storagePermissionDenied =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        (ContextCompat.checkSelfPermission(
                            context1,
                            "android.permission.READ_MEDIA_IMAGES"
                        ) != 0) ||
                                (ContextCompat.checkSelfPermission(
                                    context1,
                                    "android.permission.READ_MEDIA_AUDIO"
                                ) != 0) ||
                                (ContextCompat.checkSelfPermission(
                                    context1,
                                    "android.permission.READ_MEDIA_VIDEO"
                                ) != 0)
                    } else {
                        (ContextCompat.checkSelfPermission(
                            context1,
                            "android.permission.WRITE_EXTERNAL_STORAGE"
                        ) != 0) ||
                                (ContextCompat.checkSelfPermission(
                                    context1,
                                    "android.permission.READ_EXTERNAL_STORAGE"
                                ) != 0)
                    }

                // If any permission is missing, the whole set is requested with code 2000 and the
                // tap ends. The answer goes to the activity's permission callback, so the user
                // must tap again.
                if (storagePermissionDenied) {
                    val permissionContext = context
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        ActivityCompat.requestPermissions(
                            permissionContext as BelvirixStoreActivity,
                            arrayOf(
                                "android.permission.READ_MEDIA_IMAGES",
                                "android.permission.READ_MEDIA_AUDIO",
                                "android.permission.READ_MEDIA_VIDEO"
                            ),
                            2000
                        )
                        return
                    }

                    ActivityCompat.requestPermissions(
                        permissionContext as BelvirixStoreActivity,
                        arrayOf(
                            "android.permission.WRITE_EXTERNAL_STORAGE",
                            "android.permission.READ_EXTERNAL_STORAGE"
                        ),
                        2000
                    )
                    return
                }

                val productId = item.prodId

                // A row without a product id does nothing past the permission check.
                if (productId != null) {
                    // Products outside this set are not handled here.
                    when (productId) {
                        "package.belvirix.belvirix2023", "planner.belvirix.belvirix2023",
                        "com.belvirix.flexcilnote.planner2021", "com.belvirix.flexcilnote.plannerpack2021",
                        "package.belvirix.business2022", "planner.belvirix.business2022",
                        "planner.sanrio.mymelody_kuromi2022", "planner.sanrio.mymelody_kuromiundated",
                        "planner.sanrio.hellokitty2022", "planner.sanrio.hellokittyundated",
                        "planner.sanrio.cinnamoroll2022", "planner.sanrio.cinnamorollundated" -> Unit

                        else -> return
                    }

                    if (item.purchaseToken == null) {
                        CoroutineScope(Dispatchers.IO).launch { }
                    }
                }
            }

            // The row's action depends on its adapter position rather than on the row itself. Any
            // position other than 0 or 1 does nothing.
            TrashAction.RESTORE -> {
                if (position == 0) {
                    // The listener is called from a Dispatchers.IO coroutine, so it runs off the
                    // main thread.
                    CoroutineScope(Dispatchers.IO).launch { listener?.onRestorePurchases() }
                }
                if (position == 1) {
                    // Position 1 opens a support web page in whatever app handles VIEW intents.
                    val uri = Uri.parse("https://support.notesapp.example/hc/articles/6632256813209")
                    val intent = Intent("android.intent.action.VIEW", uri)
                    context.startActivity(intent)
                }
            }

            else -> throw IllegalStateException("Undefine view type.".toString())
        }
    }

    companion object {
        const val initialCount = 0
    }

}
