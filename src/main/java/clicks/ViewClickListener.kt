package clicks

import android.graphics.Rect
import android.view.View
import com.belvirix.flexcilnote.pdfNavigation.PDFFilesNavigationLayout

/**
 * Click on a button that opens a menu beside itself; [kind] 1 is the files navigator's add button,
 * whose on-screen bounds go to the navigator's listener, which shows the add-item menu there.
 */
class ViewClickListener(private val view: View, private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (kind != 1) return
        val layout = target as PDFFilesNavigationLayout
        val rect = Rect()
        view.getGlobalVisibleRect(rect)
        layout.actionListener?.onBoundsChanged(rect)
    }
}
