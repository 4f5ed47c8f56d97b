/*
 * Fragment that lists downloadable content sorted by a three-level category tree (MAJOR, MIDDLE,
 * MINOR) and filters one shared content list kept in ElveTiaCategoryStore. When the view is
 * created it shows a loading indicator and runs fetchDigitalContents, which gets the categories
 * and then loadContents, which gets the content list; each step reuses its cached store data for
 * up to an hour. On completion the fragment either applies initialSelection through selectCategory
 * or shows the root categories. navigationStack holds one CategoryEntity per level, root first.
 * updateCategoryView shows the stack as one label or as adapter chips, and updateContentList
 * filters by the last entry's selected category.
 */
package app.elvetia

import android.annotation.SuppressLint
import android.graphics.Rect
import android.os.Bundle
import android.util.SizeF
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.callback.BaseFileFragment
import app.click.ClickDispatcher
import app.control.ViewMetrics
import app.education2.ContentListAuthCallback
import app.education2.EduClient
import app.education2.ErrorCallbackAdapter
import app.mypage.DDayItem
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.derivedproduct.education.ui.elveTia.EduElveTiaDownloadListLayout
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.filemanager.download.CategoryBallonLayout
import com.belvirix.flexcilnote.ui.ballonpopup.BallonPopupContainer
import com.belvirix.flexcilnote.ui.slideup.SlideUpContainerLayout
import com.belvirix.flexcilnote.writingView.belradex.DimmedBgView
import elvetia.DownloadEventListener
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.hours

/**
 * Also the RefreshCallback whose refreshFabState rebinds the list adapter; DownloadListListener
 * below reaches its private members as a nested class.
 */
class EduElveTiaDownloadFragment : BaseFileFragment(), RefreshCallback {
    /**
     * Set in onViewCreated by a safe cast, so it stays null if the view has another type; every
     * use goes through a null check.
     */
    var downloadListLayout: EduElveTiaDownloadListLayout? = null
    private var emptyLayout: View? = null

    /**
     * Toggles selection: with 3 of 10 items selected the selection is cleared, and with none
     * selected all 10 elveTiaItems are added.
     */
    override fun onSelectAll() {
        if ((downloadListLayout?.selectedItemCount ?: 0) > 0) {
            downloadListLayout?.selectedItems?.clear()
        } else {
            downloadListLayout?.selectedItems?.addAll(downloadListLayout?.elveTiaItems.orEmpty())
        }
    }

    private var categoryRecyclerView: RecyclerView? = null
    var ballonContainer: BallonPopupContainer? = null
    var slideUpContainer: SlideUpContainerLayout? = null
    private var layoutManager: GridLayoutManager? = null
    private var categoryText: TextView? = null
    private var loadingProgress: FrameLayout? = null
    /**
     * True only after a successful load; updateContentList shows the empty layout only when this
     * is set, so the empty page cannot appear before data has arrived.
     */
    private var hasLoaded = false
    /**
     * Read once, when the first load completes; the deepest non-null category name in it decides
     * which level is selected.
     */
    var initialSelection: DDayItem? = null
    @JvmField
    var dimmedBg: DimmedBgView? = null

    // 分类导航栈
    @JvmField
    val navigationStack = ArrayList<CategoryEntity>()
    /**
     * In the wide layout its items mirror the selected category of each navigationStack level,
     * root first.
     */
    private var categoryAdapter: CategoryAdapter? = null

    companion object {
        /**
         * Selected index given to a newly pushed level, so its first sub-category starts selected.
         */
        const val DEFAULT_POSITION = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.filem_fragment_edu_elvetia_download, container, false)
    }

    /**
     * Categories are always settled before the content list, because navigation and filtering look
     * categories up in the store. On success the flow ends in onComplete. Either error callback
     * ends it in onFailure.
     */
    private suspend fun fetchDigitalContents(onComplete: () -> Unit, onFailure: () -> Unit) {
        // Category data cached in ElveTiaCategoryStore is reused for one hour after
        // lastUpdateTime; within that window no request is made and only the content list is
        // checked.
        if (ElveTiaCategoryStore.categories.isNotEmpty() &&
            System.currentTimeMillis() - ElveTiaCategoryStore.lastUpdateTime < 1.hours.inWholeMilliseconds
        ) {
            loadContents(onComplete, onFailure)
            return
        }

        // If the fragment has lost its context, the result is dropped and neither callback runs.
        // The store is cleared before updateCategories so it holds only the new tree, and it is
        // timestamped afterwards so the next cache check sees fresh data.
        EduClient.getElveTiaCategory(requireContext(), { result ->
            val ctx = context ?: return@getElveTiaCategory
            ElveTiaCategoryStore.categories.clear()
            ElveTiaCategoryStore.updateCategories(ctx, result)

            ElveTiaCategoryStore.lastUpdateTime = System.currentTimeMillis()

            loadContents(onComplete, onFailure)


        }, { error ->
            onFailure()
        }, { e ->
            onFailure()
        }, false)
    }

    /**
     * Has its own one-hour cache keyed on lastFetchTime, separate from the category cache. Even on
     * a cache hit, onComplete is posted to the main dispatcher, so it runs later rather than
     * inside this call.
     */
    fun loadContents(onComplete: () -> Unit, onFailure: () -> Unit) {
        if (ElveTiaCategoryStore.elveTiaList.isNotEmpty() &&
            System.currentTimeMillis() - ElveTiaCategoryStore.lastFetchTime < 1.hours.inWholeMilliseconds
        ) {
            CoroutineScope(Dispatchers.Main).launch {
                onComplete()
            }
            return
        }

        // On success the stored list is replaced by result.contents, and a null list counts as
        // empty. A failure reported through ContentListAuthCallback is posted to main, while
        // ErrorCallbackAdapter calls onFailure directly.
        EduClient.refreshAuthSession(
            requireContext(),
            ContentListAuthCallback(
                requireContext(),
                { result ->
                    ElveTiaCategoryStore.elveTiaList.clear()

                    ElveTiaCategoryStore.elveTiaList.addAll(result.contents ?: emptyList())
                    ElveTiaCategoryStore.lastFetchTime = System.currentTimeMillis()

                    // On a fresh fetch the answer arrives on an IO thread, after the store has been
                    // replaced and timestamped; the callbacks touch views, so they run on main.
                    CoroutineScope(Dispatchers.Main).launch { onComplete() }
                },
                { errorDto, _ ->
                    CoroutineScope(Dispatchers.Main).launch { onFailure() }
                }
            ),
            ErrorCallbackAdapter { errorDto, _ ->
                onFailure()
            }
        )
    }

    // region Category Navigation Logic
    private fun showRootCategories() {
        // Resets the stack to a single MAJOR level over the root list with the first entry
        // selected, then refreshes both the label or chips and the filtered list.
        navigationStack.clear()
        val rootList = ElveTiaCategoryStore.copyCategories()
        navigationStack.add(CategoryEntity(rootList, DEFAULT_POSITION, null, CategoryLevel.MAJOR))
        updateCategoryView()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun updateCategoryView() {
        // Both branches refilter the list. The compact branch calls updateContentList directly.
        // The wide branch does it through the adapter listener's onDismissRequested. With a stack
        // of [MAJOR at 2, MIDDLE at 0], the wide layout shows two chips: the selected major and
        // the selected middle.
        if (ViewMetrics.isCompactLayout()) {
            // Mobile View
            categoryText?.text = navigationStack.last().getSelectedCategory().name
            updateContentList() // 重要：筛选内容
        } else {
            val items = ArrayList<CategoryItem>()
            for (item in navigationStack) items.add(item.getSelectedCategory())

            categoryAdapter?.run {
                this.items.clear()
                this.items.addAll(items)
                notifyDataSetChanged()
                listener?.onDismissRequested()
            }
        }
    }

    // 核心过滤逻辑
    private fun updateContentList() {
        // Only the last level's selected category is used. Every matching item is copied before it
        // is handed to the list layout.
        val category = navigationStack.last().getSelectedCategory()
        val allContents = ElveTiaCategoryStore.elveTiaList

        val filteredList = when (category.categoryType) {
            // A MAJOR selection applies no filter; all stored contents are shown.
            CategoryLevel.MAJOR -> allContents.map { it.copy() }.toMutableList()
            else -> {
                val parentName = category.parentCategoryName
                when (category.categoryType) {
                    // Keeps items whose majorCategory equals this category's parentCategoryName.
                    CategoryLevel.MIDDLE -> allContents.filter { it.majorCategory == parentName }.map { it.copy() }
                        .toMutableList()
                    // The category returned by findParentCategory supplies the name matched
                    // against majorCategory, and parentName is matched against category. Only when
                    // isIncludeAllItem is false is subCategory also required to equal this
                    // category's name.
                    CategoryLevel.MINOR -> {
                        val middle = ElveTiaCategoryStore.findParentCategory(category.id)
                        if (category.isIncludeAllItem) {
                            allContents.filter { it.majorCategory == middle?.name && it.category == parentName }
                                .map { it.copy() }.toMutableList()
                        } else {
                            allContents.filter {
                                it.majorCategory == middle?.name &&
                                        it.category == parentName &&
                                        it.subCategory == category.name
                            }.map { it.copy() }.toMutableList()
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
        downloadListLayout?.setElveTiaListItem(filteredList)

        // 空页面入口
        if (hasLoaded && filteredList.isEmpty()) {
            emptyLayout?.visibility = View.VISIBLE
        } else {
            emptyLayout?.visibility = View.GONE
        }
    }

    /**
     * Rebuilds navigationStack from scratch, root first, so its index matches
     * categoryType.getValue(), which onCategoryClick uses to pick a level. For example, a MAJOR
     * pick at position 3 gives [root list selected at 3, its subcategories selected at 0 as
     * MIDDLE].
     */
    fun selectCategory(position: Int, category: CategoryItem) {
        navigationStack.clear()
        val cat = category
        when (cat.categoryType) {
            CategoryLevel.MAJOR -> {
                if (cat.isIncludeAllItem) {
                    // The MAJOR "all" item collapses navigation back to the root level alone.
                    showRootCategories()
                } else {
                    val rootList = ElveTiaCategoryStore.copyCategories()
                    navigationStack.add(CategoryEntity(rootList, position, null, CategoryLevel.MAJOR))
                    navigationStack.add(
                        CategoryEntity(
                            cat.subcategories,
                            DEFAULT_POSITION,
                            cat.name,
                            CategoryLevel.MIDDLE
                        )
                    )
                }
            }

            CategoryLevel.MIDDLE -> {
                // If the parent major cannot be found, the method returns without refreshing the
                // views.
                val major =
                    ElveTiaCategoryStore.findCategoryByName(cat.parentCategoryName, CategoryLevel.MAJOR) ?: return
                navigationStack.add(
                    CategoryEntity(
                        major.subcategories,  //subcategories
                        position,
                        cat.parentCategoryName,
                        CategoryLevel.MIDDLE
                    )
                )
                // The "all" item of a middle list ends the stack at the MIDDLE level. Any other
                // middle item pushes its own subcategories as a MINOR level with the first entry
                // selected.
                if (!cat.isIncludeAllItem) {
                    navigationStack.add(
                        CategoryEntity(
                            cat.subcategories,
                            DEFAULT_POSITION,
                            cat.name,
                            CategoryLevel.MINOR
                        )
                    )
                }
                // 添加上一级
                val top = ElveTiaCategoryStore.copyCategories()
                val topIndex =
                    top.indexOfFirst { it.name == major.name }.coerceAtLeast(0)
                // The root level is inserted at index 0 after the lower levels, which keeps the
                // root-first order.
                navigationStack.add(
                    0,
                    CategoryEntity(top, topIndex, null, CategoryLevel.MAJOR)
                )
            }

            // Produces three levels. Lookups run from the minor's parent name up to the major, and
            // either missing lookup returns early without refreshing the views.
            CategoryLevel.MINOR -> {
                val middle = ElveTiaCategoryStore.findCategoryByName(cat.parentCategoryName, CategoryLevel.MIDDLE) ?: return
                val major = ElveTiaCategoryStore.findCategoryByName(middle.parentCategoryName, CategoryLevel.MAJOR) ?: return
                navigationStack.add(
                    CategoryEntity(
                        ElveTiaCategoryStore.getSubCategories(middle.id),
                        position,
                        cat.parentCategoryName,
                        CategoryLevel.MINOR
                    )
                )
                // 添加上一级
                val middleItems = ElveTiaCategoryStore.getSubCategories(major.id)
                // Index of the minor's parent within the middle list; it becomes 0 if not found.
                val middleIndex =
                    middleItems.indexOfFirst { it.name == cat.parentCategoryName }.coerceAtLeast(0)
                navigationStack.add(
                    0,
                    CategoryEntity(
                        middleItems,
                        middleIndex,
                        middle.parentCategoryName,
                        CategoryLevel.MIDDLE
                    )
                )
                // 添加上上一级
                val top = ElveTiaCategoryStore.copyCategories()
                val topIndex =
                    top.indexOfFirst { it.name == middle.parentCategoryName }.coerceAtLeast(0)
                navigationStack.add(
                    0,
                    CategoryEntity(top, topIndex, null, CategoryLevel.MAJOR)
                )
            }
        }
        // Any MAJOR pick and any resolved MIDDLE or MINOR pick reaches this refresh.
        updateCategoryView()
    }
    // endregion

    // 用适配器当前的内容重新设置其数据
    override fun refreshFabState() {
        // Hands the adapter a new ArrayList holding its current items. This rebinds the same
        // contents without passing the adapter its own list instance.
        downloadListLayout?.let { layout ->
            val adapter = layout.downloadListItemAdapter
            val list = ArrayList(adapter.items)
            adapter.updateContentItemList(list)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each view lookup uses a safe cast, so a view of an unexpected type leaves its field
        // null.
        emptyLayout = view.findViewById<View>(R.id.id_empty_layout)
        // 1. UI 组件初始化
        ballonContainer =
            view.findViewById<View>(R.id.id_ballon_category_container) as? BallonPopupContainer
        slideUpContainer =
            view.findViewById<View>(R.id.id_slideup_category_container) as? SlideUpContainerLayout
        downloadListLayout =
            view.findViewById<View>(R.id.id_recycler_elvetia_list) as? EduElveTiaDownloadListLayout
        dimmedBg =
            view.findViewById<View>(R.id.id_digital_content_download_dimmed_bg) as? DimmedBgView

        val parentActivity = requireActivity()
        // Only a MainActivity host supplies an action listener; otherwise it is null and
        // onActivityActionRequested does nothing.
        val mainActionListener =
            (if (parentActivity is MainActivity) parentActivity.actionListener else null)
        downloadListLayout?.elveTiaDownloadListListener = (
            DownloadListListener(
                mainActionListener,
                this@EduElveTiaDownloadFragment
            )
        )

        categoryRecyclerView =
            view.findViewById<RecyclerView?>(R.id.id_content_category_recylerview)
        // Span count 1 lays the category chips out in a single column.
        layoutManager = GridLayoutManager(context, 1)

        // region 分类选择列表
        // 2. 分类识别组件初始化
        categoryAdapter = CategoryAdapter(requireContext()).apply {
            listener = object : CategoryAdapter.CategoryAdapterListener {
                override fun onDismissRequested() {
                    // Called at the end of updateCategoryView in the wide layout, after the chips
                    // are updated, so the list is filtered by the new stack.
                    updateContentList()
                }

                // Opens a popup at rcPos listing the sibling categories of the clicked level, with
                // the clicked category marked as selected.
                override fun onCategoryClick(category: CategoryItem, rcPos: Rect) {
                    val drawerView = ballonContainer?.inflateContent(
                        R.layout.ballon_digitalcontents_category_layout,
                        ViewMetrics.screenSize,
                        false
                    ) as? CategoryBallonLayout
                    val ballonWidthPx: Float =
                        this@EduElveTiaDownloadFragment.context?.resources
                            ?.getDimension(R.dimen.docs_sort_ballon_width) ?: 0f
                    // Popup height is four rows of 48 dp. At density 2.0 each row is 96 px, so the
                    // popup is 384 px tall, and its width falls back to 0 without a context.
                    val sort_ballon_item_height: Float = 48 * ViewMetrics.density
                    val ballonSize = SizeF(ballonWidthPx, sort_ballon_item_height * 4) // size
                    drawerView?.setListener(
                        CategoryPopupSelectListener(
                            this@EduElveTiaDownloadFragment
                        )
                    )
                    if (drawerView != null) {
                        // Assumes navigationStack has an entry at the clicked level's getValue()
                        // index, which selectCategory and showRootCategories provide by building
                        // the stack root first.
                        drawerView.setItem(navigationStack.get(category.categoryType.getValue()).categories)
                        drawerView.adapter?.selectedCategory = (category)
                        ballonContainer?.show(rcPos, drawerView, ballonSize, false)
                    }
                }
            }
        }
        // endregion

        categoryRecyclerView?.run {
            layoutManager = this@EduElveTiaDownloadFragment.layoutManager
            adapter = categoryAdapter
        }
        view.findViewById<LinearLayout?>(R.id.id_content_category_view)
            ?.setOnClickListener(ClickDispatcher(8, this))
        categoryText =
            view.findViewById<TextView?>(R.id.ic_category_text_in_mobile)
        // 加载
        loadingProgress = view.findViewById(R.id.id_digital_content_loading_progress)
        // Shown before the coroutine starts; both the success and the failure callbacks hide it
        // again.
        loadingProgress?.visibility = View.VISIBLE

        // The view lifecycle scope cancels this coroutine when the fragment's view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            fetchDigitalContents({
                hasLoaded = true
                loadingProgress?.visibility = View.GONE
                // The deepest name wins: minor over middle over major. references is the sibling
                // list that contains the target, used to find its position. Because this block
                // ends in Unit, the elvis fallback runs only when initialSelection is null.
                initialSelection?.let { dday ->  // 处理初始分类
                    val (targetCategory, references) = when {
                        dday.minorCategoryName != null -> {
                            val cat = ElveTiaCategoryStore.findCategoryByName(dday.minorCategoryName, CategoryLevel.MINOR)
                            val majr = ElveTiaCategoryStore.findCategoryByName(cat?.parentCategoryName, CategoryLevel.MIDDLE)
                            cat to majr?.subcategories
                        }
                        dday.middleCategoryName != null -> {
                            val cat = ElveTiaCategoryStore.findCategoryByName(dday.middleCategoryName, CategoryLevel.MIDDLE)
                            val majr = ElveTiaCategoryStore.findCategoryByName(cat?.parentCategoryName, CategoryLevel.MAJOR)
                            cat to majr?.subcategories
                        }
                        else -> ElveTiaCategoryStore.findCategoryByName(dday.majorCategoryName, CategoryLevel.MAJOR) to ElveTiaCategoryStore.copyCategories()
                    }
                    if (targetCategory != null && references != null) {
                        // A target missing from its sibling list gives -1, which is raised to 0.
                        val idx = references.indexOfFirst { it.id == targetCategory.id }.coerceAtLeast(0)
                        selectCategory(idx, targetCategory)

                        // 滚动下载列表，跳到指定的文件
                        downloadListLayout?.let { layout ->
                            val targetId = dday.contentId
                            // selectCategory has already refiltered the list by the time this
                            // runs. A contentId that is not in the filtered items scrolls to
                            // position 0.
                            if (targetId != null) {
                                val pos = layout.elveTiaItems
                                    .indexOfFirst { it.id == targetId }
                                    .takeIf { it >= 0 } ?: 0

                                layout.recyclerView?.scrollToPosition(pos)
                            }
                        }
                    } else {
                        showRootCategories() // fallback
                    }
                } ?: showRootCategories() // 无初始指定
            }, {
                // Clearing hasLoaded keeps the empty page hidden after a failure.
                hasLoaded = false
                loadingProgress?.visibility = View.GONE
            })
        }
    }

    /**
     * Handles events from the download list. A retry reruns the full load and then always shows
     * the root categories, ignoring initialSelection.
     */
    class DownloadListListener(
        private val activityListener: com.belvirix.flexcilnote.ActivityActionListener?,
        private val owner: EduElveTiaDownloadFragment
    ) : DownloadEventListener {
        override fun onRetry() {
            // Within the one-hour windows, a retry reuses the cached store data instead of making
            // a request.
            owner.loadingProgress?.visibility = View.VISIBLE
            owner.viewLifecycleOwner.lifecycleScope.launch {
                owner.fetchDigitalContents({
                    owner.hasLoaded = true
                    owner.loadingProgress?.visibility = View.GONE
                    owner.showRootCategories()
                }, {
                    owner.loadingProgress?.visibility = View.GONE
                })
            }
        }

        /**
         * The file name is checked, but nothing is done with it.
         */
        override fun onDownloadFinished(fileName: String) {

            if (fileName.isNotEmpty()) {
                // 无需处理
            }
        }

        /**
         * Forwards the request to the host activity's listener when one exists.
         */
        override fun onActivityActionRequested() {
            activityListener?.performAction()
        }
    }
}
