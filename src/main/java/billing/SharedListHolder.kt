/*
 * Holds the billing product ID lists and keeps the owned product IDs in ProductStore.products in
 * step with the "products" string set in the private "flexcilsettings" preferences. loadProducts
 * merges saved IDs into ProductStore.products without adding duplicates. saveProducts writes the
 * whole in-memory list back, optionally after loading first, so that IDs saved by an earlier run
 * are kept. hasAnyProduct asks whether any entry of productIdentifiers is owned. checkClockTamper
 * converts the device's local time to UTC and compares it with a fixed window, and isHuawei
 * reports the device brand.
 */
package billing

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.ArraySet
import java.text.ParseException
import java.text.SimpleDateFormat
import java.time.LocalDateTime
import java.util.Date
import java.util.TimeZone

public object SharedListHolder {
    public val productIdentifiers: ArrayList<String> = arrayListOf<String>("com.belvirix.flexcilnote.planner2021", "com.belvirix.flexcilnote.plannerpack2021")

    init {
        arrayListOf<String>("planner.belvirix.business2022", "package.belvirix.business2022")
        arrayListOf<String>("planner.belvirix.belvirix2023", "package.belvirix.belvirix2023")
        arrayListOf<String>("planner.belvirix.belvirix2024", "package.belvirix.belvirix2024")
    }

    /**
     * Every product ID the holder knows, including the two entries in productIdentifiers.
     */
    public val allKnownProductIds: ArrayList<String> = arrayListOf<String>("com.belvirix.flexcilnote.planner2021", "com.belvirix.flexcilnote.plannerpack2021", "planner.sanrio.hellokitty2022", "planner.sanrio.mymelody_kuromi2022", "planner.sanrio.cinnamoroll2022", "planner.belvirix.business2022", "package.belvirix.business2022", "com.belvirix.flexcilnote.standard", "planner.belvirix.belvirix2023", "planner.belvirix.belvirix2024", "package.belvirix.belvirix2023", "package.belvirix.belvirix2024", "planner.sanrio.cinnamorollundated", "planner.sanrio.mymelody_kuromiundated", "planner.sanrio.hellokittyundated", "flexcilnote.premium")

    public val purchasedProducts: ArrayList<String> = arrayListOf()

    /** Initializing this object loads its lists; the settings call this to have it done up front. */
    public fun load(): Unit = Unit

    /** The product identifiers under the names other files read them by (reading them loads this holder). */
    public val items: ArrayList<String> get() = productIdentifiers
    public val list: ArrayList<String> get() = productIdentifiers

    public fun checkClockTamper(): Unit {
        // Both window bounds are parsed in UTC, so they name the same instants on every device
        // whatever its time zone.
        val startDate: Date? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { this.timeZone = TimeZone.getTimeZone("UTC") }.parse(String.format("%d-%02d-%02d %02d:%02d:%02d", 2025, 2, 23, 15, 0, 0))

        val endDate: Date? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { this.timeZone = TimeZone.getTimeZone("UTC") }.parse(String.format("%d-%02d-%02d %02d:%02d:%02d", 2025, 3, 7, 14, 0, 1))

        val now: LocalDateTime = LocalDateTime.now()
        // The local wall-clock time is written in the same pattern the parsers use, so it can be
        // parsed again below.
        var currentDate: String = String.format("%d-%02d-%02d %02d:%02d:%02d", now.year, now.monthValue, now.dayOfMonth, now.hour, now.minute, now.second)

        val timeZoneFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { this.timeZone = TimeZone.getDefault() }

        val utcFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { this.timeZone = TimeZone.getTimeZone("UTC") }

        // Local time is converted to UTC before it is compared with the fixed dates.
        try {
            // If parsing fails, currentDate keeps the local time string and is later read as if it
            // were UTC.
            val parseDate: Date? = timeZoneFormat.parse(currentDate)
            if (parseDate != null) {
                currentDate = utcFormat.format(parseDate)
            }
        } catch (e: ParseException) {
        }

        // Parsing in UTC turns the converted string back into the current instant: 10:00 local in
        // UTC+1 becomes "09:00" and parses to 09:00 UTC.
        val compareDate: Date? = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { this.timeZone = TimeZone.getTimeZone("UTC") }.parse(currentDate)

        // The result of the comparison is not used.
        if (startDate != null && compareDate != null && startDate <= compareDate) {
            compareDate.compareTo(endDate)
        }
    }

    /**
     * True when either the brand or the manufacturer string is exactly "HUAWEI"; the comparison is
     * case-sensitive.
     */
    public val isHuawei: Boolean
        get() = Build.BRAND == "HUAWEI" || Build.MANUFACTURER == "HUAWEI"

    public fun hasAnyProduct(): Boolean {
        for (product: String in productIdentifiers) {
            // The owned list is copied into a set on every pass. The result is true at the first
            // match and false when productIdentifiers or the owned list is empty.
            val productSet: Set<String?> = ProductStore.products.toSet()
            if (productSet.contains(product)) {
                return true
            }
        }
        return false
    }

    public fun loadProducts(context: Context): Unit {
        // Any exception here is swallowed, which leaves ProductStore.products with whatever was
        // added before the failure.
        try {
            val sharedPreferences: SharedPreferences? = context.getSharedPreferences("flexcilsettings", Context.MODE_PRIVATE)

            // A missing key yields an empty set, so nothing is added.
            val set: Set<String>? = sharedPreferences?.getStringSet("products", ArraySet<String>())

            val setList: List<String?>? = set?.toList()

            setList?.forEach listloop@ { product ->
                if (product != null) {
                    // Skipping IDs that are already present keeps the owned list free of
                    // duplicates when loading runs more than once.
                    if (ProductStore.products.contains(product)) {
                        return@listloop
                    }
                    ProductStore.products.add(product)
                }
            }
        } catch (e: Exception) {
        }
    }

    public fun saveProducts(context: Context, isLoadProduct: Boolean): Unit {
        if (isLoadProduct) loadProducts(context)

        // Turning the list into a set drops duplicates, and the stored set replaces whatever was
        // under "products" before.
        val setList: Set<String?> = ProductStore.products.toSet()

        val sharedPreferences: SharedPreferences? = context.getSharedPreferences("flexcilsettings", Context.MODE_PRIVATE)

        val editor: SharedPreferences.Editor? = sharedPreferences?.edit()

        // commit writes synchronously, so the set is stored before this method returns.
        editor?.putStringSet("products", setList)?.commit()
    }
}
