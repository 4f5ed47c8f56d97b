/*
 * One OnClickListener class serves two adapters: kind records which constructor ran, and onClick
 * casts owner and payload to the types that kind expects. Kind 0 forwards the bound position and
 * category to the picker adapter's listener. Kind 1 toggles a colour preset: a click on an already
 * selected container unselects it and resets. Otherwise the chosen preset's timestamp is refreshed
 * in ColorPresetStore and its colours go to the click listener.
 */
package app.elvetia

import android.view.View
import app.colorpicker.ColorPickerForwarder
import app.colorpicker.ColorPresetStore
import app.colorpicker.PresetColorAdapter
import app.colorpicker.ShapeColorPreset

internal class CategoryClickHandler : View.OnClickListener {
    /**
     * 0 for the category constructor and 1 for the preset constructor; any value other than 0
     * takes the preset branch.
     */
    private val kind: Int
    private val owner: Any
    private val position: Int
    private val payload: Any

    constructor(owner: CategoryPickerAdapter, position: Int, payload: CategoryItem) {
        this.kind = 0
        this.owner = owner
        this.position = position
        this.payload = payload
    }

    constructor(owner: PresetColorAdapter.PresetHolder, payload: ColorPickerForwarder, position: Int) {
        this.kind = 1
        this.owner = owner
        this.payload = payload
        this.position = position
    }

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val adapter = owner as CategoryPickerAdapter
                val category = payload as CategoryItem
                adapter.listener?.notifyDownloadStatus(position, category)
            }
            else -> {
                val presetHolder = owner as PresetColorAdapter.PresetHolder
                val clickListener = payload as PresetColorAdapter.BasePresetHolder.PresetClickListener

                // The handler is set on the holder's container, so the clicked view is it.
                val container = view
                // A null view counts as not selected, so it goes to the choosing branch.
                val selected = container != null && container.isSelected
                if (selected) {
                    container?.isSelected = false
                    clickListener.onReset()
                } else {
                    val list = ColorPresetStore.presets
                    val preset = ColorPresetStore.presets.getOrNull(position) as? ShapeColorPreset
                    // Only a ShapeColorPreset at a valid index is refreshed; the entry is replaced
                    // by a new object that keeps its stroke and fill colours.
                    if (preset != null) {
                        // refresh the usage time of the chosen preset
                        ColorPresetStore.presets[position] = ShapeColorPreset(
                            preset.strokeColor,
                            preset.fillColor,
                            System.currentTimeMillis()
                        )
                    }
                    // Reads the colours from list after the replacement; an index not in the store
                    // is skipped here just as the refresh above was.
                    val chosen = list.getOrNull(position)
                    if (chosen != null) {
                        // Reports the same position that was bound, e.g. a click on index 2 passes
                        // index 2's stroke colour, fill colour and 2.
                        clickListener.onPresetChosen(
                            chosen.strokeColor,
                            chosen.fillColor,
                            position
                        )
                    }
                }
            }
        }
    }
}
