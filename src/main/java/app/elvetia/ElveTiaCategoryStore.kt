/*
 * Keeps a process-wide three-level category tree (major, middle, minor) built from a category
 * response, along with the latest digital contents list. The tree starts empty, so lookups return
 * nothing until updateCategories has run. updateCategories sorts each level by priority and puts
 * an 'all' entry at the front of every level. Lookups match either by id or by exact name at a
 * chosen level. findCategoryInto takes no lock of its own and relies on its caller already holding
 * it.
 */
package app.elvetia

import android.content.Context
import com.belvirix.flexcilnote.edu.R
import kotlin.jvm.internal.Ref
import response.EduElveTiaCategoryResponse
import response.EduDigitalContentsItem
import java.util.UUID

/**
 * Lists are replaced under lock by setElveTiaList and updateCategories, and the category readers
 * iterate under it too and hand out deep copies.
 */
object ElveTiaCategoryStore {
	val elveTiaList = ArrayList<EduDigitalContentsItem>()
	val categories = ArrayList<CategoryItem>()
	/**
	 * Holds the names of major categories whose response entry has belvirix equal to 1. They stay
	 * in response order rather than priority order, and the list is refilled on each
	 * updateCategories.
	 */
	val majorCategoryNames = ArrayList<String>()
	val lock = Any()

	var lastFetchTime: Long = 0L
	var lastUpdateTime: Long = 0L

	fun getSubCategories(targetCategoryId: String): ArrayList<CategoryItem> {
		return synchronized(lock) {
			// The recursive search writes its match into this ref. If the same id appears more
			// than once, a later match overwrites an earlier one.
			val targetCategory = Ref.ObjectRef<CategoryItem?>()

			findCategoryInto(targetCategoryId, targetCategory, categories)

			val temp = ArrayList<CategoryItem>()

			// An unknown id gives an empty list, not null.
			if (targetCategory.element == null) {
				return temp
			} else {
				// For a major or middle category, the 'all' entry from updateCategories comes
				// first in this list.
				for (c in targetCategory.element?.subcategories ?: listOf()) {
					temp.add(c.deepCopy())
				}
			}

			return ArrayList(temp)
		}
	}

	@JvmName("categoriesCopy")
	fun getCategories() = copyCategories()

	fun setElveTiaList(elveTiaList: List<EduDigitalContentsItem>) {
		synchronized(lock) {
			ElveTiaCategoryStore.elveTiaList.clear()
			ElveTiaCategoryStore.elveTiaList.addAll(elveTiaList)
		}
	}

	/**
	 * Matching is exact and ends at the first hit in depth-first order. The synthetic 'all'
	 * entries are in the tree, so their names can match too.
	 */
	fun findCategoryByName(name: String?, targetCategoryType: CategoryLevel): CategoryItem? {
		if (name == null) return null

		return synchronized(lock) {
			var selectedCategory: CategoryItem? = null

			for (category in categories) {
				// MAJOR breaks and returns its copy after the loop, while MIDDLE and MINOR return
				// straight from inside the locked block.
				if (targetCategoryType == CategoryLevel.MAJOR && category.name == name) {
					selectedCategory = category.deepCopy()
					break
				}

				for (middleCategory in category.subcategories) {
					if (targetCategoryType == CategoryLevel.MIDDLE && middleCategory.name == name) {
						return middleCategory.deepCopy()
					}

					for (minorCategory in middleCategory.subcategories) {
						if (targetCategoryType == CategoryLevel.MINOR && minorCategory.name == name) {
							return minorCategory.deepCopy()
						}
					}
				}
			}

			return selectedCategory
		}
	}

	/**
	 * The old tree is cleared first. A response with null categories therefore leaves only the
	 * top-level 'all' entry.
	 */
	fun updateCategories(context: Context, categoryInfo: EduElveTiaCategoryResponse) {
		synchronized(lock) {
			categories.clear()
			majorCategoryNames.clear()

			categoryInfo.categories?.forEach { value ->
				if (value.belvirix == 1) {
					majorCategoryNames.add(value.name)
				}

				// Ids become strings. A child links to its parent by the parent's name, not by its
				// id.
				val majorCategory = CategoryItem(value.id.toString(), value.name, null, value.priority, CategoryLevel.MAJOR)
				value.subCategories.forEach { subValue ->
					val middleCategory = CategoryItem(subValue.id.toString(), subValue.name, majorCategory.name, subValue.priority, CategoryLevel.MIDDLE)
					subValue.subCategories.forEach { subSubValue ->
						val minorCategory = CategoryItem(subSubValue.id.toString(), subSubValue.name, middleCategory.name, subSubValue.priority, CategoryLevel.MINOR)
						middleCategory.subcategories.add(minorCategory)
					}
					if (middleCategory.subcategories.size > 1) {
						// Sorting is ascending by priority. It is stable, so equal priorities keep
						// their response order.
						middleCategory.subcategories.sortWith(Comparator { a, b -> compareValues(a.priority, b.priority) })
					}
					// This is added after sorting, so the 'all' entry stays at index 0 whatever
					// the priorities are.
					addAllOption(context, middleCategory.subcategories, middleCategory.name, CategoryLevel.MINOR)
					majorCategory.subcategories.add(middleCategory)
				}
				if (majorCategory.subcategories.size > 1) {
					majorCategory.subcategories.sortWith(Comparator { a, b -> compareValues(a.priority, b.priority) })
				}
				addAllOption(context, majorCategory.subcategories, majorCategory.name, CategoryLevel.MIDDLE)
				categories.add(majorCategory)
			}
			if (categories.size > 1) {
				categories.sortWith(Comparator { a, b -> compareValues(a.priority, b.priority) })
			}
			addAllOption(context, categories, null, CategoryLevel.MAJOR)
		}
	}

	/**
	 * The entry gets a fresh random uppercase UUID on every rebuild, so an id held from an earlier
	 * tree will not find it again. Its name is the parent name, or the major-category label at the
	 * top level, followed by a space and the 'all' label. For example, parent 'Math' gives 'Math '
	 * plus the 'all' text.
	 */
	fun addAllOption(context: Context, categoryList: MutableList<CategoryItem>, parentName: String?, categoryType: CategoryLevel) {
		val allCategory = CategoryItem(
			UUID.randomUUID().toString().uppercase(),
			(parentName ?: context.getString(R.string.edu_digital_content_major_category_text)) + " " + context.getString(R.string.edu_digital_content_all_text),
			parentName,
			0,
			categoryType,
			isIncludeAllItem = true
		)
		// Inserting at index 0 shifts all existing entries down by one.
		categoryList.add(0, allCategory)
	}

	/**
	 * The top-level 'all' entry is the first element of the returned copy.
	 */
	fun copyCategories(): ArrayList<CategoryItem> {
		return synchronized(lock) {
			val temp = ArrayList<CategoryItem>()

			for (c in categories) {
				temp.add(c.deepCopy())
			}

			return ArrayList(temp)
		}
	}

	/**
	 * The search keeps scanning after a hit, so the last depth-first match wins. The children of a
	 * matched node are not searched.
	 */
	fun findCategoryInto(id: String, ref: Ref.ObjectRef<CategoryItem?>, categoryList: List<CategoryItem>) {
		for (value in categoryList) {
			if (value.id == id) {
				ref.element = value.deepCopy()
			} else {
				findCategoryInto(id, ref, value.subcategories)
			}
		}
	}

	// Returns a copy of the major category that contains the given id; the last major category when nothing matches.
	fun findParentCategory(id: String): CategoryItem? {
		return synchronized(lock) {
			var temp: CategoryItem? = null
			label@ for (value in categories) {
				// The copy is taken before the checks so that any break leaves temp on the major
				// category being scanned. The result is null only when there are no categories.
				temp = value.deepCopy()
				if (value.id == id) {
					break
				}
				for (subValue in value.subcategories) {
					if (subValue.id == id) {
						// The labelled break leaves all the loops. A plain break would end only
						// the middle loop, and the scan would move on to later majors.
						break@label
					}
					for (subSubValue in subValue.subcategories) {
						if (subSubValue.id == id) {
							break@label
						}
					}
				}
			}
			return temp
		}
	}
}
