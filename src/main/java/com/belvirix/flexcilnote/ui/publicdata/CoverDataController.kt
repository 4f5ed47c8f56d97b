/*
 * Holds the catalog of note cover images as one shared CoverItemList and answers index-based
 * questions about it. load() builds a fixed JSON text of five categories and has Gson parse it
 * into the list field. Each item in that text lists three image files, at 1x, 2x and 3x scale. The
 * other methods read list, directly or through getItem and the count helpers, and turn an
 * out-of-range category or item index into null, zero or an empty title instead of throwing.
 * getRecentItem and getRandItem choose a cover for callers: the first item of category 0 when the
 * stored recent key holds the nocover marker, otherwise a pick seeded from the clock. Until load()
 * succeeds, every lookup sees only what a no-argument CoverItemList holds.
 */
package com.belvirix.flexcilnote.ui.publicdata

import app.settings.ConfigManager
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.Date
import kotlin.random.Random

/**
 * Singleton, so the catalog exists once per process and every caller shares the same list field;
 * callers reach members through the object itself, with no instance to create. The only changing
 * state is list, so replacing that reference is the only way the answers of the methods below
 * change, while NOCOVER_KEY stays fixed.
 */
object CoverDataController {
    /**
     * The whole catalog. load() replaces this reference with a freshly parsed object rather than
     * changing the existing one, so a list of items handed out earlier by getItems still belongs
     * to the old object. It is a public var, so code outside this object can swap in a different
     * catalog too, and every method here follows whatever it currently points to, including
     * getNoCoverItem, which goes by position rather than by key.
     */
    var list: CoverItemList = CoverItemList()

    /**
     * Marker string used at both ends of the nocover path. load() writes it as the key and the
     * name of the first Basic item, and getRecentItem tests whether the saved recent cover key
     * contains it. Because that test is a substring match, a saved key of exactly "nocover", or
     * any longer key that includes those seven characters, selects the no-cover item. It is a
     * plain val rather than a const, so it is read through the object at run time.
     */
    val NOCOVER_KEY = "nocover"

    /**
     * Two-level lookup by position. getOrNull returns null for a negative or too-large index at
     * either level, and the safe call also absorbs a category whose items is null, so bad indices
     * never throw. With the loaded catalog, getItem(0, 0) is the nocover entry, getItem(3, 27) is
     * the last Pattern item, and getItem(3, 28) or getItem(5, 0) give null. getRandItem relies on
     * this null result in its empty-catalog case.
     */
    fun getItem(categoreyIndex: Int, itemIndex: Int): CoverItem? {
        // Positions follow the order of the JSON, not the numbers in the file names. For example,
        // getItem(1, 0) is NoteCover_10010, because Illust lists 10010, 10011 and 10012 before
        // 10001 through 10009.
        return this.list.categories.getOrNull(categoreyIndex)?.items?.getOrNull(itemIndex)
    }

    /**
     * Number of items in one category; getRandItem uses it as the exclusive upper bound of its
     * item draw. The elvis operator folds three cases into 0: a category index out of range, a
     * category whose items is null, and a category with an empty list. A caller cannot tell these
     * cases apart from the result. After load() the counts by index are 9, 12, 8, 28 and 15, so
     * getItemCount(2) returns 8.
     */
    fun getItemCount(categoreyIndex: Int): Int {
        // The result is a plain Int and never negative, so it can serve directly as an exclusive
        // bound, as in getRandItem, or as the size of a list view. A value of 0 means no index of
        // that category holds an item.
        return this.list.categories.getOrNull(categoreyIndex)?.items?.size ?: 0
    }

    /**
     * Returns the category's item list itself, for callers that want to walk or show every cover
     * of one category. Unlike getItemCount, it keeps a difference: a missing category or null
     * items gives null, while a present but empty category gives an empty list. The list belongs
     * to the catalog object in list, so it stays tied to that catalog even after load() installs a
     * new one.
     */
    fun getItems(categoreyIndex: Int): List<CoverItem>? {
        // Both getOrNull and the safe call give null here instead of throwing, so a categoreyIndex
        // of -1 gives null, just as an index of 5 would after load().
        return this.list.categories.getOrNull(categoreyIndex)?.items
    }

    /**
     * Goes by position: it returns whatever sits at category 0, item 0, and does not search for
     * NOCOVER_KEY. With the data from load(), that is the Basic entry whose key and name are the
     * nocover marker and whose files are the NoCover images. If list is replaced by data with a
     * different first item, this returns that item instead, and with an empty catalog it returns
     * null. getRandItem keeps this same position out of its draws by starting category 0 at index
     * 1.
     */
    fun getNoCoverItem(): CoverItem? {
        return getItem(0, 0)
    }

    // Picks a time-seeded section and item; in category 0 item indices start at 1.
    fun getRandItem(): CoverItem? {
        // Highest valid category index, one less than the count. With the five categories from
        // load() it is 4, so the draw below can land on any of indices 0 through 4. With one
        // category it is 0, and with none it is -1.
        val section: Int = getSectionsCount() - 1
        // Defaults to category 0, which is Basic after load(). The method keeps this value
        // whenever the catalog has one category or none.
        var sectionIndex: Int = 0
        // The draw runs only when section is above 0, which keeps nextInt away from an empty
        // range. With section at -1 the call would be nextInt(0, 0), and nextInt throws
        // IllegalArgumentException when the bound is not above the start. With section at 0 the
        // only possible result would be 0, which sectionIndex already holds.
        if (section > 0) {
            // Current wall-clock time in milliseconds since the epoch, read afresh on each call
            // and used only to seed a new Random. Seeding Kotlin's Random with the same value
            // always reproduces the same sequence, so the pick depends only on the millisecond in
            // which the call runs. The item draw further down reads the clock again; when both
            // reads fall in the same millisecond, both generators start from the same seed.
            val time = Date().time
            // nextInt(0, section + 1) yields 0 through section, the last category included. The
            // seed is the current time in milliseconds, so two calls within the same millisecond
            // pick the same category.
            sectionIndex = Random(time).nextInt(0, section + 1)
        }
        // Count of the chosen category, which becomes the exclusive upper bound of the item draw.
        // With the loaded catalog, category 3 gives 28, so the draw later covers 0 through 27, and
        // category 0 gives 9. A category that is out of range, has null items or has no items
        // gives 0 and sends the method into the fallback below.
        val itemcnt = getItemCount(sectionIndex)
        // Exclusive upper bound for the item draw. The 0 set here is always overwritten by one of
        // the two branches that follow.
        var itemIndex = 0
        // Falls back to category 0 when the chosen category has nothing to offer, and uses
        // category 0's count as the bound. If category 0 is empty as well, or the catalog has no
        // categories at all, itemIndex ends up 0. The draw is then skipped and the final lookup at
        // (0, 1) returns null, so an empty catalog yields null instead of an exception.
        if (itemcnt == 0) {
            // The reset has to happen before the start index nRet is chosen, because that start
            // index is decided from sectionIndex. Without the reset, the fallback would draw from
            // category 0 with the wrong start and could hand out the nocover entry.
            sectionIndex = 0
            // Category 0's own count. With the Basic data that is 9, so the fallback draws over 1
            // through 8, the same range as when category 0 is chosen directly.
            itemIndex = getItemCount(0)
        } else {
            // Normal case: the bound is the chosen category's own count. For Illust that is 12, so
            // the later draw spans 0 through 11, and every Illust item, its first included, can
            // come out.
            itemIndex = itemcnt
        }

        // nRet starts at 1 in category 0 and at 0 elsewhere, and keeps that value when the draw
        // below is skipped or throws. In category 0 with itemIndex at 0 or 1, the lookup at index
        // 1 is past the end, so getRandItem returns null for that case.
        var nRet = if (sectionIndex == 0) 1 else 0
        // nextInt rejects an upper bound that is not above the lower one with
        // IllegalArgumentException, so the draw runs only when there is a candidate position
        // at or above nRet.
        if (itemIndex > nRet) {
            // If the draw throws anyway, the catch leaves nRet at its starting value and the
            // method still goes on to getItem(sectionIndex, nRet).
            try {
                // Second clock read, giving the seed for the item draw. It builds a separate
                // Random, so when this read and the earlier one fall in the same millisecond, the
                // item generator starts from the same seed as the category generator. Two
                // getRandItem calls whose clock reads all land in the same millisecond return the
                // same item.
                val time = Date().time
                // nextInt(nRet, itemIndex) yields nRet through itemIndex - 1. For the Basic
                // category built by load(), which has 9 items, that is 1..8, so the nocover entry
                // at index 0 never comes out of this method.
                nRet = Random(time).nextInt(nRet, itemIndex)
            } catch (e: java.lang.Exception) {
            }
        }

        // Final lookup through getItem, so any pair still out of range becomes null rather than an
        // exception. Trace with the loaded catalog: the category draw gives 4 (Simple, 15 items),
        // nRet starts at 0, and the draw over 0 through 14 gives, say, 6, so the seventh Simple
        // item is returned. Trace with an empty catalog: sectionIndex is 0, itemIndex is 0 and
        // nRet is 1, there is no draw, and getItem(0, 1) is null.
        return getItem(sectionIndex, nRet)
    }

    /**
     * Chooses the cover to offer from the recent cover key stored in the viewer settings. Only one
     * question is asked of that key: whether it contains NOCOVER_KEY. The key is never used to
     * find a matching catalog item, so any other stored key leads to a fresh random pick from
     * getRandItem. The result can be null when the catalog is empty, because both branches end in
     * getItem.
     */
    fun getRecentItem(): CoverItem? {
        // getRecentCoverKey may return null. The safe call then yields null, and comparing with
        // true treats that like false, so a missing key takes the random path. String.contains is
        // case-sensitive by default, so a key spelled with capital letters does not match.
        if (ConfigManager.viewerSettings.getRecentCoverKey()?.contains(NOCOVER_KEY) == true) {
            // Returns the item at (0, 0) by position. After load() that is the entry built with
            // NOCOVER_KEY, so it matches the test above only as long as the catalog keeps that
            // entry first.
            return getNoCoverItem()
        }
        // Reached for any stored key without the marker and for a null key. Since getRandItem
        // reseeds from the clock, separate calls can return different items.
        return getRandItem()
    }

    /**
     * Category name, for section headers and similar uses. An out-of-range index or a category
     * whose name is null yields an empty string rather than null. Callers therefore cannot tell
     * those cases apart from a category whose name really is empty. After load() the names by
     * index are Basic, Illust, Pastel, Pattern and Simple.
     */
    fun getSectionTitle(categoreyIndex: Int): String {
        // With the loaded data, getSectionTitle(3) returns "Pattern" and getSectionTitle(5)
        // returns "".
        return this.list.categories.getOrNull(categoreyIndex)?.name ?: ""
    }

    /**
     * Number of categories, 5 after a successful load(). getRandItem derives its highest category
     * index from it. Callers can pair it with getSectionTitle and getItemCount to walk every
     * category from 0 up to this count minus one.
     */
    fun getSectionsCount(): Int {
        return this.list.categories.size
    }

    /**
     * Builds the built-in catalog as JSON text and parses it into list. Each call builds the
     * string again and replaces list with a new object, so calling it twice leaves an equal
     * catalog in a different instance. It has to run before the lookups return catalog data. If
     * parsing fails, the previous catalog stays in place and nothing reports the failure to the
     * caller.
     */
    fun load() {
        // The catalog text: an object with a version string and a categories array. Each category
        // has a key, a name and an items array. Each item has a size of standard, a key, a files
        // array of three entries with scale 1x, 2x and 3x plus a file name, a name, and an
        // orientation of 2. In order, the categories are Basic with 9 items, Illust with 12,
        // Pastel with 8, Pattern with 28 and Simple with 15, and every category index in this
        // object follows that order. Only the first Basic item splices in NOCOVER_KEY; the rest is
        // literal.
        val json : String =
            "{" +
                    "\"version\":\"0.0.1\"," +
                    "\"categories\":[" +
                    "{" +
                        "\"key\":\"45FF4294-8E60-4D6D-9576-92754EFEF9C3\"," +
                        "\"name\":\"Basic\"," +
                        "\"items\":[" +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\""+this.NOCOVER_KEY+"\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoCover.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoCover@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoCover@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\""+this.NOCOVER_KEY+"\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"431F0ED7-CB90-4997-9396-EE39109F2956\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00001.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00001@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00001@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00001\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"305B4979-A39D-48C0-B766-9DB5304374D5\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00002.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00002@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00002@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00002\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"D83D1F7A-C915-44DC-8999-4FEE5173652C\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00003.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00003@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00003@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00003\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"BEFF06D7-712B-4661-9093-2A34D24D43E3\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00004.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00004@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00004@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00004\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"B9529D0B-86A8-4986-B13F-EDF991A0713D\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00005.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00005@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00005@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00005\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"14541820-AA2E-4864-B6BB-68E51A779DC1\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00006.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00006@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00006@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00006\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"3DD477E6-7A06-4BE9-9C4B-0F3B8928CC77\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00007.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00007@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00007@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00007\"," +
                                "\"orientation\":2" +
                            "}," +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"7B4FED3C-6529-47ED-ABED-B76BAB3CFD70\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_00008.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_00008@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_00008@3x.png\"" +
                                    "}" +
                                "]," +
                                "\"name\":\"NoteCover_00008\"," +
                                "\"orientation\":2" +
                            "}" +
                        "]" +
                    "}," +
                    "{" +
                        "\"key\":\"DF671C1E-C88B-4FCA-95E5-122603BFA964\"," +
                        "\"name\":\"Illust\"," +
                        "\"items\":[" +
                        "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"C678C1E3-8CFA-4C7B-99B3-CBCE961362DC\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10010.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10010@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10010@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10010\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"9B091947-2F75-499F-94BB-A6297D329211\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10011.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10011@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10011@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10011\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"9B091947-2F75-499F-94BB-A6297D329211\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10012.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10012@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10012@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10012\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"8D47AAC3-9CCB-459A-B6AF-8A5C0AADA947\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10001.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10001@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10001@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10001\"," +
                            "\"orientation\":2" +
                            "}," +
                        "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"06A48321-CDA8-4071-8CF4-CC0AED78173A\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10002.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10002@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10002@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10002\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"1BDB99EC-90AA-4E54-AA3F-3E0DCF91731B\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10003.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10003@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10003@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10003\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"A682F2FB-E79B-4E38-A58F-C99A4E26575F\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10004.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10004@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10004@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10004\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"74247830-C2EF-4F6A-93F2-0262B625DA46\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10005.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10005@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10005@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10005\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"31D4D694-035D-443B-A7CC-0ED9C7FCE0DB\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10006.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10006@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10006@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10006\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"DABDF1BA-B59E-4CDF-8A32-1A4DE286A28D\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10007.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10007@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10007@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10007\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"BA151433-025F-4D72-AF95-15BFD766BB0C\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10008.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10008@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10008@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10008\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"932D934A-E9E8-4FE9-BDB3-9D4A35FC8AE1\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_10009.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_10009@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_10009@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_10009\"," +
                            "\"orientation\":2" +
                            "}" +
                    "]" +
                   "}," +
                    "{" +
                            "\"key\":\"07960272-B325-4768-9B6E-6F2596BCA378\"," +
                            "\"name\":\"Pastel\"," +
                            "\"items\":[" +
                            "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"BAF29D88-0DB7-49F9-91D6-E072601FB8D4\"," +
                                "\"files\":[" +
                                    "{" +
                                        "\"scale\":\"1x\",\"fileName\":\"NoteCover_20001.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"2x\",\"fileName\":\"NoteCover_20001@2x.png\"" +
                                    "}," +
                                    "{" +
                                        "\"scale\":\"3x\",\"fileName\":\"NoteCover_20001@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20001\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"E4263CD6-6772-4E4A-96DA-5937207F05AB\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20002.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20002@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20002@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20002\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"EBE4EEEE-F6F3-4AFC-8608-5C0D7C26F9C2\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20003.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20003@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20003@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20003\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"DD3042AC-CEDC-4F68-960C-67B21045E840\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20004.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20004@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20004@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20004\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"CAB9BCF0-FD0D-4D2C-B1DB-3822C66CEB96\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20005.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20005@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20005@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20005\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"F7795DB8-1322-4365-BC45-64C015062525\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20006.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20006@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20006@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20006\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"32601621-40AE-4B22-80BE-96E12418EAC0\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20007.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20007@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20007@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20007\"," +
                                "\"orientation\":2" +
                                "}," +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"C4888F7D-3C60-4691-B08C-9D8742B21F97\"," +
                                "\"files\":[" +
                                            "{" +
                                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_20008.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"2x\",\"fileName\":\"NoteCover_20008@2x.png\"" +
                                            "}," +
                                            "{" +
                                                "\"scale\":\"3x\",\"fileName\":\"NoteCover_20008@3x.png\"" +
                                    "}" +
                                    "]," +
                                "\"name\":\"NoteCover_20008\"," +
                                "\"orientation\":2" +
                                "}" +
                    "]" +
                    "}," +
                            "{" +
                            "\"key\":\"F9C50316-B987-44C2-A393-82E549E53B84\"," +
                            "\"name\":\"Pattern\"," +
                            "\"items\":[" +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"60FD7BA2-EE7A-4F1B-87DB-A3BC0C7F46C8\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30001.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30001@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30001@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30001\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"AB4ED43F-F470-4488-A16F-8AE157D2309B\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30002.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30002@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30002@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30002\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"7FE173BC-BABC-439D-A07C-02B51532CD3C\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30003.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30003@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30003@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30003\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"0F44EEE1-E1EE-4197-8455-05AEC458A190\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30004.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30004@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30004@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30004\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"11E7F3FC-6F14-44C5-9C52-15AA0EB91212\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30005.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30005@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30005@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30005\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"F92DA87E-39AB-48A3-8A50-7FCB4CC7D71D\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30006.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30006@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30006@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30006\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"0F1E0A28-4BB3-42B2-8472-19E0844E9D10\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30007.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30007@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30007@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30007\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"2E0C069F-D993-4586-B49A-B9D9CBA3B359\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30008.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30008@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30008@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30008\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"AD2A0C6A-D485-4743-AAF6-DD7A44CC168D\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30009.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30009@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30009@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30009\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"87AE4BCC-F54E-4BF4-A903-98A8E5B5A3BD\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30010.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30010@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30010@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30010\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"9364B7E2-EE26-4E3C-8D39-86284BA0A381\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30011.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30011@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30011@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30011\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"F68A50B6-DBE7-49AA-9161-964D4D6C537A\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30012.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30012@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30012@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30012\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"D6AB408F-3FF3-4AFF-8C19-A938A4B76AEB\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30013.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30013@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30013@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30013\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"C05BD0B0-3092-4BD6-BC32-5ADCD55CCFEA\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30014.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30014@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30014@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30014\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"41C0A17A-8B3E-467F-9F92-03DF552E0DCD\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30015.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30015@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30015@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30015\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"934A30C4-320E-476D-BFAA-8932987FBB53\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30016.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30016@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30016@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30016\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"7A8E1957-357F-464E-89EC-44E4392B76A2\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30017.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30017@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30017@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30017\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"B9F43AD8-DC77-4AC5-BC78-EE451CAD7396\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30018.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30018@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30018@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30018\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"E9C57581-34BC-4E71-B5B3-2BD416EC0CCA\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30019.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30019@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30019@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30019\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"72230616-6A2F-4722-A436-9004441022A5\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30020.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30020@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30020@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30020\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"D81DE909-CEB7-4D54-8D08-13E5BE8803F2\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30021.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30021@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30021@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30021\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"2D270401-04FA-4FFC-9864-64200B1C65E2\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30022.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30022@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30022@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30022\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"1C6C2E6A-A3BC-4BEF-B009-F57953CF1807\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30023.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30023@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30023@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30023\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"58073692-CC15-4068-AE3C-7E583BB91D3A\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30024.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30024@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30024@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30024\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"2E261E31-A77E-42C2-A1BF-D8FB183080A8\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30025.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30025@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30025@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30025\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"19A568FE-4E4E-4EF4-9650-2363A5442CEC\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30026.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30026@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30026@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30026\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"4E9E1636-3FD1-44B3-8E82-7491A03D171C\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30027.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30027@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30027@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30027\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"3946E531-A7EA-4FCE-8702-E8D747ED4463\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_30028.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_30028@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_30028@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_30028\"," +
                            "\"orientation\":2" +
                            "}" +
                            "]" +
                            "}," +
                            "{" +
                    "\"key\":\"C207441F-CE6D-4D8C-8AD1-5536E5CAC230\"," +
                            "\"name\":\"Simple\"," +
                            "\"items\":[" +
                                "{" +
                                "\"size\":\"standard\"," +
                                "\"key\":\"10A08ED5-657C-4A89-A319-FF79002E4931\"," +
                                "\"files\":[" +
                                "{" +
                                "\"scale\":\"1x\",\"fileName\":\"NoteCover_40001.png\"" +
                                "}," +
                                    "{" +
                                    "\"scale\":\"2x\",\"fileName\":\"NoteCover_40001@2x.png\"" +
                                    "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40001@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40001\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"E4A65513-083D-4B88-BA4C-6EF445B948E3\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40002.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40002@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40002@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40002\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"0475C345-B72F-4D69-A2BD-9CEF9C916EE5\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40003.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40003@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40003@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40003\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"CC3F0C3E-E63D-46E9-BFF7-14EB83689371\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40004.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40004@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40004@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40004\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"38CF30CA-5033-454A-B70C-54601DB46F0A\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40005.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40005@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40005@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40005\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"799C7698-A478-429E-97FB-96B0328771B6\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40006.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40006@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40006@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40006\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"883CC7C6-AE91-41BF-8CEC-CEC2CA0B80B0\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40007.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40007@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40007@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40007\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"1C978D26-DF9D-4E97-8E3B-7939AD0488E2\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40008.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40008@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40008@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40008\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"21C4872E-AB66-4147-A07D-924EE4DE89CC\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40009.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40009@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40009@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40009\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"3438FE9B-3980-4DCD-B621-097ED40C0F24\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40010.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40010@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40010@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40010\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"F6FCD161-4BB7-4A2B-920D-F19779230020\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40011.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40011@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40011@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40011\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"982B1A60-74B4-42AE-996C-CF4A74B5721F\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40012.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40012@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40012@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40012\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"A999CB8D-721B-4A86-A72D-D4DB0B2615C2\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40013.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40013@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40013@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40013\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"F114F614-0F35-4380-8CB1-CA71F4AA4EFF\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40014.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40014@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40014@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40014\"," +
                            "\"orientation\":2" +
                            "}," +
                            "{" +
                            "\"size\":\"standard\"," +
                            "\"key\":\"B70E8F3C-2621-47E7-899E-C507E28A6EE8\"," +
                            "\"files\":[" +
                            "{" +
                            "\"scale\":\"1x\",\"fileName\":\"NoteCover_40015.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"2x\",\"fileName\":\"NoteCover_40015@2x.png\"" +
                            "}," +
                            "{" +
                            "\"scale\":\"3x\",\"fileName\":\"NoteCover_40015@3x.png\"" +
                            "}" +
                            "]," +
                            "\"name\":\"NoteCover_40015\"," +
                            "\"orientation\":2" +
                            "}" +
                    "]" +
                "}" +
            "]}"


            // A Gson built with no extra options, so it behaves as a default Gson instance. It
            // matches JSON member names to field names of CoverItemList and of the classes its
            // fields refer to, and ignores members that have no matching field. Renaming such a
            // field without changing the JSON, or the reverse, leaves that field unset by the
            // parse without any error.
            val gson: Gson = GsonBuilder().create()
            // Any exception from parsing, such as a JsonSyntaxException from malformed text, is
            // caught and dropped here, so load() does not throw from this step.
            try {
                // The assignment happens only after fromJson returns. A failure therefore leaves
                // list pointing at the catalog it held before: either the object made by the
                // no-argument constructor or the result of an earlier load().
                this.list = gson.fromJson(json, CoverItemList::class.java)
            } catch (e: Exception) {
            }
        }
}
