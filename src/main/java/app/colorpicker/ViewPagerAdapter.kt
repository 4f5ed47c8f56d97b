/*
 * Builds each color picker pager page as a 12-column grid RecyclerView around one color adapter.
 * The returned view doubles as the page key, which isViewFromObject compares by equality and
 * destroyItem removes from the container.
 */
package app.colorpicker

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

class ViewPagerAdapter(
    val listener: ColorValueAccessor
) : PagerAdapter() {

    /**
     * Holds the adapter created for page 0; stays null until that page is instantiated.
     */
    var thumbnailAdapter: ColorPaletteAdapter? = null

    /**
     * Holds the most recently created CustomColorAdapter, so with several custom pages a later one
     * replaces an earlier one.
     */
    var outlineAdapter: CustomColorAdapter? = null

    override fun getCount(): Int {
        // The page count is the numeric value of the CUSTOM preset.
        return ColorPresetType.CUSTOM.value
    }

    override fun isViewFromObject(view: View, any: Any): Boolean {
        return view == any
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // The same layout manager goes to both the adapter constructor and the RecyclerView below.
        val layoutManager = GridLayoutManager(container.context, 12)

        // Page 0 gets a ColorPaletteAdapter, every other page a CustomColorAdapter
        val originalAdapter = if (position == 0) {
            ColorPaletteAdapter(container.context, layoutManager, FillColorPalette.INSTANCE).apply {
                thumbnailAdapter = this
            }
        } else {
            CustomColorAdapter(container.context, layoutManager, FillColorPalette.INSTANCE).apply {
                outlineAdapter = this
            }
        }

        // Set listener on the adapter
        originalAdapter.selectedColor = listener

        // Create RecyclerView
        val recyclerView = RecyclerView(container.context).apply {
            setPadding(0, 0, 0, 0)
            this.layoutManager = layoutManager
            this.adapter = originalAdapter
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }

        container.addView(recyclerView)
        return recyclerView
    }

    override fun destroyItem(container: ViewGroup, position: Int, any: Any) {
        container.removeView(any as View)
    }
}
