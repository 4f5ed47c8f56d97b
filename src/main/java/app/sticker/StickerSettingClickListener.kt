/*
 * Click handler for sticker settings chosen by an action code. Code 0 turns on edit mode. Any
 * other code moves the recent-item adapter into the settings layout, requests sticker items and
 * attaches the edit and setting listeners.
 */
package app.sticker

import android.view.View
import androidx.activity.ActivityUtils
import app.callbacks2.ViewType
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout

class StickerSettingClickListener(private val container: StickerContainerLayout, private val action: Int) : View.OnClickListener {

    override fun onClick(v: View?) {
        when(action) {
            0 -> {
                container.setEditMode(true)
            }
            else -> {
                // Without a recent-item adapter from the normal layout, nothing changes, since
                // both the settings layout and the item request need it.
                val adapter = container.normalLayout?.getRecentItemAdapter() ?: return

                container.changeMode(StickerContainerLayout.Mode.Setting)
                container.normalLayout?.setEditMode(false)
                container.settingLayout?.setAdapter(adapter)
                container.settingLayout?.setSideMenuMode(container.sideToggleMode)

                // Sticker items are requested through a click handler bound to the same adapter,
                // and list form is asked for when the adapter's view type equals the list type's
                // value.
                ActivityUtils.createStickerItem().requestStickerItems(
                    StickerContainerLayout.ItemClickHandler(adapter),
                    adapter.viewType == ViewType.VIEWTYPE_LIST.value
                )

                container.settingLayout?.setStickerListener(StickerContainerLayout.EditListener(container))
                container.settingLayout?.setListener(StickerContainerLayout.SettingListener(container))
            }
        }
    }
}
