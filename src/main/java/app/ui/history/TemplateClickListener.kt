/*
 * Click handler for two adapters, chosen by kind: kind 0 reports a delete on a
 * SearchHistoryAdapter row, and any other kind selects a template size in a TemplateSizeAdapter
 * and then refreshes the selected state of the rows on screen.
 */
package app.ui.history

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.ballonpopup.template.TemplateSizeAdapter
import com.belvirix.flexcilnote.ui.publicdata.NotePageConfigureItem
import com.belvirix.flexcilnote.ui.publicdata.toSizeText

class TemplateClickListener(
    val owner: RecyclerView.Adapter<*>,
    val position: Int,
    val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                val adapter: SearchHistoryAdapter = owner as SearchHistoryAdapter
                if (adapter.listener != null) {
                    adapter.listener!!.onDelete(position)
                }
            }

            else -> {
                val adapter: TemplateSizeAdapter = owner as TemplateSizeAdapter
                // The size is taken from the adapter's list at the captured position, so that list
                // must still hold the same entries as when the row was bound.
                val size: NotePageConfigureItem.Size = adapter.templateSizes.get(position)
                if (adapter.listener != null) {
                    adapter.listener!!.onSizeSelected(size)
                }

                // The listener hears of the new size before the rows are re-marked, so the
                // highlight follows whatever getCurrentSize returns after that callback.
                val layoutManager: LinearLayoutManager = adapter.layoutManager
                val firstVisiblePosition: Int = layoutManager.findFirstVisibleItemPosition()
                val lastVisiblePosition: Int = layoutManager.findLastVisibleItemPosition()

                // 可視区域の項目から選択表示を処理する
                for (i in firstVisiblePosition..lastVisiblePosition) {
                    val itemView: View? = layoutManager.findViewByPosition(i)
                    if (itemView != null) {
                        val textView =
                            itemView.findViewById<View?>(R.id.id_template_size_textview) as? TextView
                        if (textView != null) {
                            val itemText: String = textView.getText().toString()

                            // 項目のテキストが現在のサイズのテキストと同じ場合に選択状態にする
                            val current: NotePageConfigureItem.Size =
                                adapter.listener?.getCurrentSize()
                                    ?: NotePageConfigureItem.Size.STANDARD
                            textView.setSelected(
                                itemText == current.toSizeText()
                            )
                        }
                    }
                }
            }
        }
    }
}
