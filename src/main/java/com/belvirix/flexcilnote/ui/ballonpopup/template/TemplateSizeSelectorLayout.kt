/*
 * A FrameLayout holding a one-column list of template sizes and remembering the chosen one in
 * curTemplateSize, which starts as STANDARD. onFinishInflate finds the RecyclerView and creates
 * the grid manager, and setTemplateSizeList must run after it. setTemplateSizeList appends the
 * sizes and builds an adapter whose inner listener reads curTemplateSize for highlighting. On a
 * selection, that inner listener stores the new size, calls the outer listener only when the size
 * changed, and then posts LayoutTaskRunnable.
 */
package com.belvirix.flexcilnote.ui.ballonpopup.template

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.activity.LayoutTaskRunnable
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem

class TemplateSizeSelectorLayout : FrameLayout {

    companion object {
        const val defaultSizeIndex = 0
    }

    /**
     * Shared by reference with the adapter, and addAll appends, so a second setTemplateSizeList
     * call adds its sizes after the first list's.
     */
    val templateSizes = arrayListOf<NotePageConfigureItem.Size>()

    var sizeList: RecyclerView? = null

    /**
     * Assigned in onFinishInflate; reading it earlier, as setTemplateSizeList does, throws
     * UninitializedPropertyAccessException.
     */
    lateinit var layoutManager: GridLayoutManager

    /**
     * As a JvmField it is a plain public field to Java, and setListener supplies the setter.
     */
    @JvmField
    var listener: TemplateSizeAdapter.SizeSelectionListener? = null

    fun setListener(listener: TemplateSizeAdapter.SizeSelectionListener?) {
        this.listener = listener
    }
    /**
     * Changed only by the adapter's selection listener below.
     */
    var curTemplateSize = NotePageConfigureItem.Size.STANDARD
    constructor(context: Context, attrs: AttributeSet?): super(context, attrs)

    fun getCurTemplateSizeUnit(): NotePageConfigureItem.Size {
        return curTemplateSize
    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        sizeList = findViewById<View>(R.id.id_template_size_list) as RecyclerView?

        layoutManager = GridLayoutManager(context, 1)
    }

    fun setTemplateSizeList(list: List<NotePageConfigureItem.Size>) {
        templateSizes.addAll(list)

        val adapter = TemplateSizeAdapter(layoutManager, templateSizes)
        val sizeListener = object : TemplateSizeAdapter.SizeSelectionListener {
            override fun getCurrentSize(): NotePageConfigureItem.Size {
                return getCurTemplateSizeUnit()
            }

            override fun onSizeSelected(size: NotePageConfigureItem.Size) {
                // Picking the size that is already current does not notify the outer listener, but
                // the post below still runs.
                if (getCurTemplateSizeUnit() != size) {
                    curTemplateSize = size

                    listener?.onSizeSelected(size)
                }

                // Runs after the current event on the UI thread, with this layout as its target.
                post(LayoutTaskRunnable(22, this@TemplateSizeSelectorLayout))
            }
        }
        // The adapter gets the inner listener, not the outer one, so highlighting follows
        // curTemplateSize.
        adapter.listener = sizeListener
        sizeList?.adapter = adapter
        sizeList?.layoutManager = layoutManager
    }
}
