package com.belvirix.flexcilnote.ui.publicdata

import android.content.Context
import androidx.appcompat.app.u_2
import app.callbacks2.SectionAdapter
import app.control.DrawingResources
import app.drawing.model.StoragePaths
import app.settings.ConfigManager
import com.google.gson.GsonBuilder
import java.io.File
import java.io.FileReader

/**
 * Process-wide template catalogue. Sections are addressed by position: the bundled categories
 * first, then the premium categories saved in the template list file. load() fixes the order.
 */
object TemplateDataController {

    /** Fallback used by the quick-note and untitled-note paths as well. */
    const val DEFAULT_TEMPLATE_FILE_NAME = "StandardPortraitYellowCornell.pdf"

    private const val BASIC_CATEGORY_KEY = "BASIC-TEMPLATE-CATEGORY"
    private const val BASIC_CATEGORY_NAME = "Basic"

    /** Bundled template files are named size, orientation, colour, then the template's name. */
    private val bundledFileNamePattern =
        Regex("^(Standard|A4|A7)(Portrait|Landscape)(White|Dark|Yellow)(.+)\\.pdf$")

    /** Replaced as a whole by load(), so readers on other threads see one catalogue or the other. */
    var sections: List<TemplateCategory> = emptyList()
        private set

    private var basicSections: List<TemplateCategory> = emptyList()
    private var premiumSections: MutableList<TemplateCategory> = mutableListOf()

    private var recentAddedPremiumTemplateFileName: String? = null

    /**
     * Builds the bundled category from the template PDFs shipped under "Template/" and reads the
     * premium categories from the template list file.
     */
    fun load(context: Context) {
        val basic = TemplateCategory().apply {
            key = BASIC_CATEGORY_KEY
            name = BASIC_CATEGORY_NAME
            isStandard = true
        }
        val fileNames = try {
            context.assets.list("Template")?.sorted() ?: emptyList()
        } catch (e: Exception) {
            emptyList()
        }
        for (fileName in fileNames) {
            val match = bundledFileNamePattern.matchEntire(fileName) ?: continue
            val (size, orientation, color, name) = match.destructured
            basic.items += TemplateItem().apply {
                key = fileName.removeSuffix(".pdf")
                this.name = name
                this.fileName = fileName
                this.size = NotePageConfigureItem.Size.valueOf(size.uppercase()).value
                this.orientation = NotePageConfigureItem.Orientation.valueOf(orientation.uppercase()).value
                this.color = TemplateItem.Color.valueOf(color.uppercase()).value
                DrawingResources.computeAssetSha256(context, "Template/$fileName")?.let { fileHash = it }
            }
        }
        basicSections = if (basic.items.isEmpty()) emptyList() else listOf(basic)
        premiumSections = loadPremiumSections()
        rebuildSections()
    }

    private fun rebuildSections() {
        sections = basicSections + premiumSections
    }

    /** Premium categories as saved; a missing or unreadable file gives none. */
    private fun loadPremiumSections(): MutableList<TemplateCategory> {
        val file = File(StoragePaths.templateListPath)
        if (!file.isFile) return mutableListOf()
        return try {
            FileReader(file).use { reader ->
                gson().fromJson(reader, TemplateCategoryItemListForSerialize::class.java)
                    ?.serializeData ?: mutableListOf()
            }
        } catch (e: Exception) {
            mutableListOf()
        }
    }

    private fun gson() = GsonBuilder()
        .registerTypeAdapter(TemplateCategoryItemListForSerialize::class.java, NotePageConfigureDataAdapter())
        .create()

    /** The premium categories as saved, for the importer to merge new items into. */
    fun getSerializePremiumSection(): MutableList<TemplateCategory> = premiumSections.toMutableList()

    /** Replaces the saved premium categories with [categoryList] and writes them to the list file. */
    fun saveTemplateList(categoryList: List<TemplateCategory>) {
        premiumSections = categoryList.toMutableList()
        rebuildSections()
        try {
            val file = File(StoragePaths.templateListPath)
            file.parentFile?.mkdirs()
            file.bufferedWriter().use { writer ->
                gson().toJson(TemplateCategoryItemListForSerialize(premiumSections), writer)
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Re-reads the saved premium categories and fills in sub-categories that were fetched after
     * the templates were imported.
     */
    fun updatePremiumTemplate() {
        val saved = loadPremiumSections()
        var changed = false
        saved.forEach { category ->
            category.items.forEach { item ->
                if (item.subCategory.isEmpty()) {
                    TemplateSubCategoryDataController.getSubCategory(item.contentId)?.let {
                        item.subCategory = it
                        changed = true
                    }
                }
            }
        }
        if (changed) saveTemplateList(saved) else {
            premiumSections = saved
            rebuildSections()
        }
    }

    fun isExistPremiumTemplate(): Boolean = premiumSections.any { it.items.isNotEmpty() }

    fun getSectionsCount(): Int = sections.size

    /** An out-of-range index gives an empty title. */
    fun getSectionTitle(index: Int): String = sections.getOrNull(index)?.name ?: ""

    fun getSectionKey(index: Int): String? = sections.getOrNull(index)?.key

    /** Index of the section whose key or name is [subCategory]; -1 when none matches. */
    fun getSectionIndex(subCategory: String?): Int =
        sections.indexOfFirst { it.key == subCategory || it.name == subCategory }

    /** Index of the section holding [fileName]; -1 when no section does. */
    fun getIndexInCategory(fileName: String?): Int =
        sections.indexOfFirst { section -> section.items.any { it.fileName == fileName } }

    /** Distinct colour values offered by the section, in catalogue order. */
    fun getCategoryColors(sectionIndex: Int): List<Int> =
        sections.getOrNull(sectionIndex)?.items?.map { it.color }?.distinct() ?: emptyList()

    fun getCategorySizes(sectionIndex: Int): List<NotePageConfigureItem.Size> =
        sections.getOrNull(sectionIndex)?.items
            ?.mapNotNull { item -> NotePageConfigureItem.Size.entries.firstOrNull { it.value == item.size } }
            ?.distinct() ?: emptyList()

    /** The section's templates in one colour, size and orientation; null for an unknown section. */
    fun getTemplateItemList(
        sectionIndex: Int,
        color: TemplateItem.Color,
        size: NotePageConfigureItem.Size,
        orientation: NotePageConfigureItem.Orientation
    ): List<TemplateItem>? =
        sections.getOrNull(sectionIndex)?.items?.filter {
            it.color == color.value && it.size == size.value && it.orientation == orientation.value
        }

    fun getTemplateItemWithIndex(
        sectionIndex: Int,
        color: TemplateItem.Color,
        size: NotePageConfigureItem.Size,
        orientation: NotePageConfigureItem.Orientation,
        variation: Int
    ): TemplateItem? = getTemplateItemList(sectionIndex, color, size, orientation)?.getOrNull(variation)

    fun getTemplateItemWithTemplateName(
        sectionIndex: Int,
        color: TemplateItem.Color,
        size: NotePageConfigureItem.Size,
        orientation: NotePageConfigureItem.Orientation,
        templateName: String
    ): TemplateItem? =
        getTemplateItemList(sectionIndex, color, size, orientation)?.firstOrNull { it.name == templateName }

    /** Looks in the given section first; a stale index still finds the file anywhere else. */
    fun getTemplateItemWithFileName(sectionIndex: Int, fileName: String?): TemplateItem? =
        sections.getOrNull(sectionIndex)?.items?.firstOrNull { it.fileName == fileName } ?: findItem(fileName)

    fun findItem(fileName: String?): TemplateItem? = allItems().firstOrNull { it.fileName == fileName }

    fun findItemByHash(fileHash: String): TemplateItem? = allItems().firstOrNull { it.fileHash == fileHash }

    fun getTemplateItemByKey(key: String?): TemplateItem? = allItems().firstOrNull { it.key == key }

    fun findItemBycontentId(contentId: String?): Boolean = allItems().any { it.contentId == contentId }

    /** True when the stored copy of [contentId] is older than [updateTime], so an update is due. */
    fun findItemByUpdateTime(contentId: String?, updateTime: Long): Boolean =
        allItems().any { it.contentId == contentId && it.updateTime < updateTime }

    private fun allItems(): Sequence<TemplateItem> = sections.asSequence().flatMap { it.items.asSequence() }

    fun getDefaultItem(): TemplateItem? =
        findItem(DEFAULT_TEMPLATE_FILE_NAME) ?: getTemplateItemWithIndex(
            0,
            TemplateItem.Color.YELLOW,
            NotePageConfigureItem.Size.STANDARD,
            NotePageConfigureItem.Orientation.PORTRAIT,
            0
        )

    /** The template of the last note created, bundled or custom; the default one otherwise. */
    fun getRecentItem(): TemplateItem? =
        ConfigManager.viewerSettings.getRecentCreateNoteFileName()
            ?.let { TemplateDataProvider.getTemplateItemByFileName(it) }
            ?: getDefaultItem()

    fun setRecentAddedPremiumTemplateFileName(fileName: String?) {
        recentAddedPremiumTemplateFileName = fileName
    }

    fun getRecentAddedPremiumTemplate(): TemplateItem? = recentAddedPremiumTemplateFileName?.let { findItem(it) }

    /** Thumbnails carry the template's base name with a ".jpg" extension, in every thumbnail folder. */
    fun toThumbnailFileName(fileName: String, thumbnailDir: String): String =
        fileName.substringBeforeLast('.') + ".jpg"

    /**
     * In the free version only the first cover and template sections can be used; other sections
     * (store entries) are always offered.
     */
    fun isAvaiableSection(sectionType: SectionAdapter.SectionType, sectionId: Int, name: String?): Boolean {
        if (!u_2.g) return true
        return when (sectionType) {
            SectionAdapter.SectionType.SECTION_COVER,
            SectionAdapter.SectionType.SECTION_TEMPLATE -> sectionId == 0
            else -> true
        }
    }
}
