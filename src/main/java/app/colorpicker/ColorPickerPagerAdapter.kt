/*
 * Supplies the pages of a colour picker pager: one page per ColorPresetType position, each a
 * full-size RecyclerView on a 12-column grid. The basic page gets a ColorPaletteAdapter over
 * StrokeColorPalette. The standard page gets one over FillColorPalette. Every other position gets
 * a CustomColorAdapter over FillColorPalette. Each field keeps the latest adapter created for its
 * kind and replaces the earlier one. All adapters receive the same ColorValueAccessor as
 * selectedColor. The returned RecyclerView is the page key that isViewFromObject matches and
 * destroyItem removes.
 */
package app.colorpicker

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter

class ColorPickerPagerAdapter(
    private val listener: ColorValueAccessor
) : PagerAdapter() {

    var basicAdapter: ColorPaletteAdapter? = null
    var standardAdapter: ColorPaletteAdapter? = null
    var customAdapter: CustomColorAdapter? = null

    /**
     * The page count is the value of ColorPresetType.SIZE, so positions run from 0 to that value
     * minus one.
     */
    override fun getCount(): Int {
        return ColorPresetType.SIZE.getValue()
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val col = 12

        val gridLayoutManager = GridLayoutManager(container.context, col)
        val preset = if (position == ColorPresetType.BASIC.getValue()) {
            basicAdapter =
                ColorPaletteAdapter(container.context, gridLayoutManager, StrokeColorPalette.INSTANCE)
            basicAdapter
        } else if (position == ColorPresetType.STANDARD.getValue()) {
            standardAdapter =
                    ColorPaletteAdapter(
                        container.context,
                        gridLayoutManager,
                        FillColorPalette.INSTANCE
                    )
            standardAdapter
        } else {
            customAdapter =
                CustomColorAdapter(container.context, gridLayoutManager, FillColorPalette.INSTANCE)
            customAdapter
        }
        preset?.selectedColor = listener

        // Add Color Picker.
        val pickerView = RecyclerView(container.context).apply {
            setPadding(0, 0, 0, 0)
            layoutManager = gridLayoutManager
            adapter = preset
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }
        container.addView(pickerView)

        return pickerView
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
