package popupmenu

import android.view.View

/** The object menu's "make a sticker" item; view is the item pressed, the popup's anchor. */
interface StickerMenuListener {
    fun onAddSticker(view: View?)
}
