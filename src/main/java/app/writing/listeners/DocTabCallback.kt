package app.writing.listeners

import android.widget.ImageButton
import com.belvirix.flexcilnote.writingView.WritingFragment

/**
 * Handed to [WritingViewCallbacks.showSelectionPopup] for the document-tab dock: the button the
 * popup is anchored to (null when there is none) and the writing fragment it acts on.
 */
class DocTabCallback(val dock: ImageButton?, val fragment: WritingFragment)
