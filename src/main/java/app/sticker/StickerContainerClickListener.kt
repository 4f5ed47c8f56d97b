/*
 * Click handler whose action code picks the effect. Code 0 closes the sticker container: it hides
 * it, shows the side menu, tells a WritingViewActivity host and notifies the image picker
 * listener. Any other code switches the container to settings mode.
 */
package app.sticker

import android.view.View
import com.belvirix.flexcilnote.activities.WritingViewActivity
import com.belvirix.flexcilnote.ui.ballonpopup.sticker.StickerContainerLayout

class StickerContainerClickListener(private val container: StickerContainerLayout, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                // INVISIBLE keeps the container's layout space, unlike GONE.
                container.visibility = View.INVISIBLE

                container.showSideMenu()

                val context = container.context
                if (context is WritingViewActivity) {
                    context.onStickerContainerClosed(true)
                }

                container.imagePickerListener?.onClose()
            }
            else -> {
                container.applyMode(StickerContainerLayout.Mode.Setting)
            }
        }
    }
}
