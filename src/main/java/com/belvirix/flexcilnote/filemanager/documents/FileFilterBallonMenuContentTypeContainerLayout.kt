/*
 * Provides the content of a balloon menu as a vertical layout. After inflation it wires a back
 * button that hides the balloon and sets up a single-column grid list backed by a
 * BallonMenuAdapter. The balloon controller arrives through setBallonMenuActionController and is
 * used only to hide the menu. getContentSize returns null.
 */
package com.belvirix.flexcilnote.filemanager.documents

import android.content.Context
import android.util.AttributeSet
import android.util.SizeF
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import ui.balloon.BalloonMenuController
import ui.balloon.BalloonMenuView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.menu.BallonMenuAdapter

class FileFilterBallonMenuContentTypeContainerLayout(
    context: Context, attrs: AttributeSet?
) : LinearLayout(context, attrs), BalloonMenuView {

    /**
     * Only settable through setBallonMenuActionController, which the balloon interface defines.
     */
    var ballonMenuActionController: BalloonMenuController? = null
        private set

    var recyclerView: RecyclerView? = null

    var gridLayoutManager: GridLayoutManager? = null
    var menuAdapter: BallonMenuAdapter? = null


    companion object {
        const val defaultTypeIndex: Int = 0
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // The back button is wired only when the view exists and is an ImageView; otherwise it
        // stays without a listener.
        this.findViewById<View>(R.id.id_back_btn)?.let {
            val back_btn = if (it is ImageView) it else null
            back_btn?.setOnClickListener(::onBackBtnClick)
        }

        // A safe cast, so a missing or non-RecyclerView child leaves this null. The adapter and
        // layout manager are still created, but their assignment is skipped.
        recyclerView = this.findViewById<View>(R.id.id_recyclerview) as? RecyclerView
        menuAdapter = BallonMenuAdapter(this.context)
        // A span count of 1 makes the grid a single column.
        gridLayoutManager = GridLayoutManager(context, 1)
        recyclerView?.adapter = menuAdapter
        recyclerView?.layoutManager = gridLayoutManager

    }

    private fun onBackBtnClick(@Suppress("UnusedParameter") v: View) {
        // Does nothing when no controller has been set yet.
        ballonMenuActionController?.hide()
    }

    override fun getContentSize(): SizeF? {
        return null
    }

    override fun setBallonMenuActionController(actionController: BalloonMenuController?) {
        ballonMenuActionController = actionController
    }
}
