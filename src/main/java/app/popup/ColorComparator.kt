package app.popup

import app.colorpicker.ShapeColorPreset

/** Orders shape colour presets by last use, the most recently used first. */
class ColorComparator : Comparator<ShapeColorPreset> {
    override fun compare(a: ShapeColorPreset, b: ShapeColorPreset): Int = b.usedTime.compareTo(a.usedTime)
}
