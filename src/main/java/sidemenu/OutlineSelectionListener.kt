package sidemenu

import com.belvirix.flexcilnote.writingView.belradex.SideContentContainerLayout
import drag.DragTarget

/** Gives the outline list the page the editor currently shows, read through the side container. */
class OutlineSelectionListener(private val layout: SideContentContainerLayout) : DragTarget {
    override val position: Int?
        get() = layout.listener?.getIndex()
}
