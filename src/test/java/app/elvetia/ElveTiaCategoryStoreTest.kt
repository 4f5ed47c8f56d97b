/*
 * Feeds one parsed category response into ElveTiaCategoryStore and reads the tree back through its
 * lookups. The store sorts every level by priority and puts an "all" entry first on each level. It
 * lists the flagged majors in majorCategoryNames and links each category to its parent, so a minor
 * category leads back to its major.
 */
package app.elvetia

import com.belvirix.flexcilnote.edu.R
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import response.EduElveTiaCategoryResponse

/** Digital-content categories: the tree the download screen filters by, sorted, with "all" entries. */
@RunWith(RobolectricTestRunner::class)
class ElveTiaCategoryStoreTest {
    /**
     * Lazy, since the application exists only once Robolectric runs the test.
     */
    private val context by lazy { RuntimeEnvironment.getApplication() }

    // As the backend sends it: priorities out of order, the school-made major category flagged.
    private val json = """{"categories":[
        {"id":2,"name":"High","priority":2,"belvirix":0,"subCategories":[
            {"id":21,"name":"Maths","priority":1,"subCategories":[],"belvirix":0}]},
        {"id":1,"name":"Middle","priority":1,"belvirix":1,"subCategories":[
            {"id":12,"name":"Science","priority":2,"belvirix":0,"subCategories":[
                {"id":122,"name":"Physics","priority":2,"subCategories":[],"belvirix":0},
                {"id":121,"name":"Biology","priority":1,"subCategories":[],"belvirix":0}]},
            {"id":11,"name":"English","priority":1,"subCategories":[],"belvirix":0}]}]}"""

    @Test
    fun categoriesAreSortedByPriorityWithAnAllEntryFirstOnEveryLevel() {
        ElveTiaCategoryStore.updateCategories(context, Gson().fromJson(json, EduElveTiaCategoryResponse::class.java))

        val all = context.getString(R.string.edu_digital_content_all_text)
        val majors = ElveTiaCategoryStore.getCategories()
        // Middle (priority 1) sorts before High (priority 2), after the majors' "all" entry, whose
        // name is two strings joined by a space.
        assertEquals(listOf(context.getString(R.string.edu_digital_content_major_category_text) + " " + all, "Middle", "High"),
            majors.map { it.name })
        assertTrue(majors[0].isIncludeAllItem)
        assertEquals(listOf("Middle"), ElveTiaCategoryStore.majorCategoryNames)

        // Subcategory lists are looked up by the parent's id as a string: English (priority 1)
        // comes before Science (priority 2).
        assertEquals(listOf("Middle $all", "English", "Science"), ElveTiaCategoryStore.getSubCategories("1").map { it.name })
        assertEquals(listOf("Science $all", "Biology", "Physics"), ElveTiaCategoryStore.getSubCategories("12").map { it.name })
        // An unknown id gives an empty list, not null.
        assertEquals(emptyList<CategoryItem>(), ElveTiaCategoryStore.getSubCategories("999"))

        // A minor category leads back to its middle and major ones, as the filter's breadcrumb does.
        val physics = ElveTiaCategoryStore.findCategoryByName("Physics", CategoryLevel.MINOR)!!
        assertEquals("Science", physics.parentCategoryName)
        assertEquals("Middle", ElveTiaCategoryStore.findCategoryByName(physics.parentCategoryName, CategoryLevel.MIDDLE)!!.parentCategoryName)
        // For Physics, id 122, the parent found is the major category, not Science.
        assertEquals("Middle", ElveTiaCategoryStore.findParentCategory("122")!!.name)
        assertNull(ElveTiaCategoryStore.findCategoryByName("Physics", CategoryLevel.MAJOR))

        // Copies handed out do not change the stored tree.
        ElveTiaCategoryStore.getSubCategories("1").clear()
        // The list still holds the "all" entry, English and Science after the earlier copy was
        // cleared.
        assertEquals(3, ElveTiaCategoryStore.getSubCategories("1").size)
    }
}
