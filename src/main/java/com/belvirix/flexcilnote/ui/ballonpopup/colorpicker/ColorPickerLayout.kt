/*
 * Builds a color picker panel: a pager of preset color pages with tabs, a title, and a grid of
 * recent colors. onFinishInflate creates one ColorValueAccessor and shares it between the pager
 * adapter and the recent-color adapter. Writing through the accessor stores the color, marks it as
 * edited, tells colorPickerListener and refreshes the selection in every adapter. The view's tag
 * chooses which of two pager adapters is built, and refreshAdapters follows the same choice.
 * Paging sets the title and animates the pager's height to that page's preset dimension.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.colorpicker

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.listeners.ViewAnimationUpdater
import app.colorpicker.ColorCallback
import app.colorpicker.ColorPaletteAdapter
import app.colorpicker.ColorPickerPagerAdapter
import app.colorpicker.ColorPresetType
import app.colorpicker.ColorValueAccessor
import app.colorpicker.RecentColorStore
import app.colorpicker.ViewPagerAdapter
import com.belvirix.flexcilnote.edu.R
import com.google.android.material.tabs.TabLayout

class ColorPickerLayout : LinearLayout {

    @JvmField
    var colorPickerListener: ColorCallback? = null
    /**
     * False after setSelectedColor and true after a color is set through the accessor, so it shows
     * whether the current color came in through the accessor rather than from outside.
     */
    var editedColorFlag = false
    /**
     * Read only while paging, so a change made with setShape takes effect at the next
     * onPageScrolled, not on the title already shown.
     */
    var isRoundShape: Boolean = false
    @JvmField
    var selectedColor: Int? = null

    var titleView: TextView? = null
    var colorPager: ViewPager? = null
    var basicPagerAdapter: ColorPickerPagerAdapter? = null
    var standardPagerAdapter: ViewPagerAdapter? = null
    var tabLayout: TabLayout? = null
    var recentColorView: RecyclerView? = null
    var recentColorAdapter: ColorPaletteAdapter? = null

    val basicTitle: String = context.resources.getString(R.string.color_picker_title_basic)
    val premiumTitle: String = context.resources.getString(R.string.color_picker_title_premium)
    val customTitle: String = context.resources.getString(R.string.color_picker_title_custom)
    /**
     * Dimensions are read in pixels and truncated to Int at construction.
     */
    val basicHeight = context.resources.getDimension(R.dimen.colorpicker_basicset_height).toInt()
    val standardHeight = context.resources.getDimension(R.dimen.colorpicker_standardset_height).toInt()
    val customHeight = context.resources.getDimension(R.dimen.colorpicker_customset_height).toInt()

    /**
     * Assigned only in onFinishInflate; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var colorSelectionCallback: ColorValueAccessor

    constructor(context: Context, attributeSet: AttributeSet?) : super(context, attributeSet) {
    }

    fun setColorPickerListener(callback: ColorCallback?) {
        colorPickerListener = callback
    }

    /**
     * Sets the color without notifying the listener or refreshing the adapters, and clears the
     * edited flag.
     */
    fun setSelectedColor(color: Int?) {
        selectedColor = color
        editedColorFlag = false
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        colorSelectionCallback = object : ColorValueAccessor {
            override fun getColor(): Int? {
                return selectedColor
            }

            // A null color is stored and still refreshes the adapters, but it is not passed to the
            // listener.
            override fun setColor(color: Int?) {
                selectedColor = color
                editedColorFlag = true
                if (color != null) {
                    colorPickerListener?.let {
                        color?.let { pickedColor -> it.accept(pickedColor) }
                    }
                }
                refreshAdapters()
            }
        }

        titleView = findViewById(R.id.id_color_colection_title)
        colorPager = findViewById(R.id.id_color_colection_pager)

        // The layout's tag selects which pager adapter is used.
        if (tag != null) {
            ViewPagerAdapter(colorSelectionCallback).also {
                standardPagerAdapter = it
                colorPager?.adapter = it
            }
        } else {
            ColorPickerPagerAdapter(colorSelectionCallback).also {
                basicPagerAdapter = it
                colorPager?.adapter = it
            }
        }

        colorPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            // Runs on every scroll frame, not once per page, so the title update, the adapter
            // refresh and a new 300ms height animation from the pager's current height repeat
            // while the user drags. Example: with isRoundShape true, the BASIC position shows the
            // premium title and animates to standardHeight; any position other than BASIC and
            // STANDARD uses the custom title and height.
            override fun onPageScrolled(position: Int, offset: Float, offsetPixels: Int) {
                val (title, height) = when (position) {
                    ColorPresetType.BASIC.value -> {
                        if (!isRoundShape) basicTitle to basicHeight
                        else premiumTitle to standardHeight
                    }
                    ColorPresetType.STANDARD.value -> premiumTitle to standardHeight
                    else -> customTitle to customHeight
                }

                titleView?.text = title
                refreshAdapters()

                colorPager?.let { pager ->
                    ValueAnimator.ofInt(pager.layoutParams.height, height).apply {
                        addUpdateListener(ViewAnimationUpdater(1, this@ColorPickerLayout))
                        duration = 300
                        start()
                    }
                }
            }

            override fun onPageSelected(position: Int) {
                // No-op
            }

            override fun onPageScrollStateChanged(state: Int) {
                // No-op
            }
        })

        tabLayout = findViewById(R.id.id_color_collection_indicator)
        // With autoRefresh false, the tabs are built from the pager's current adapter and are not
        // rebuilt when the adapter changes later.
        tabLayout?.setupWithViewPager(colorPager, false)
        tabLayout?.setTabMode(TabLayout.MODE_FIXED)

        recentColorView = findViewById(R.id.id_recent_color_selector)
        // Recent colors are laid out 12 per row.
        val layoutManager = GridLayoutManager(context, 12)
        recentColorView?.layoutManager = layoutManager
        // The recent-color adapter reads and writes the selection through the same accessor as the
        // pages, so a pick in either place updates both.
        recentColorAdapter = ColorPaletteAdapter(context, layoutManager, RecentColorStore).apply {
            selectedColor = colorSelectionCallback
        }
        recentColorView?.adapter = recentColorAdapter
    }


    /**
     * Follows the tag choice made in onFinishInflate: with the basic adapter its three page
     * adapters update, otherwise the thumbnail and outline adapters do, and the recent-color list
     * always updates. Any sub-adapter that is still null is skipped.
     */
    fun refreshAdapters() {
        val pagerAdapter = basicPagerAdapter
        if (pagerAdapter != null) {
            pagerAdapter.basicAdapter?.updateSelection()
            pagerAdapter.standardAdapter?.updateSelection()
            pagerAdapter.customAdapter?.updateSelection()
        } else {
            standardPagerAdapter?.let { adapter ->
                adapter.thumbnailAdapter?.updateSelection()
                adapter.outlineAdapter?.updateSelection()
            }
        }

        recentColorAdapter?.updateSelection()
    }

    fun setShape(isRoundShape: Boolean) {
        this.isRoundShape = isRoundShape
    }
}
