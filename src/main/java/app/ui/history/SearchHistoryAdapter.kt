/*
 * RecyclerView adapter that shows each key of AppConfig.themeStore as a search history row. Rows
 * are read straight from the store at count and bind time, with no local copy. Tapping the text
 * reports the row's position through Listener.onSelect, via ItemClickListener kind 0, and the
 * delete button reports it through onDelete, via TemplateClickListener kind 0.
 */
package app.ui.history

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.pdf.settings.AppConfig
import com.belvirix.flexcilnote.edu.R

class SearchHistoryAdapter(context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var listener: Listener? = null

    override fun getItemCount(): Int {
        // The count comes from a fresh read of the keys, so the store must not change between the
        // count and the bind.
        return AppConfig.themeStore.keys.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view: View = LayoutInflater.from(parent.getContext())
            .inflate(R.layout.search_document_history_text,parent,false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only this adapter's ViewHolder is bound; any other holder is left as is.
        if (holder !is ViewHolder) return
        val viewHolderTyped = holder
        // 検索履歴のテキストを取り出す
        val store = AppConfig.themeStore
        val keys = store.keys
        // Guards against the key set shrinking since getItemCount; such a position binds nothing.
        if (keys.size > position) {
            val text = keys.get(position) as String
            viewHolderTyped.textView?.setText(text)
            // The listeners capture the position at bind time, so callbacks report that index even
            // if the store later changes.
            viewHolderTyped.textView?.setOnClickListener(ItemClickListener(this, position, 0))
            viewHolderTyped.deleteButton?.setOnClickListener(
                TemplateClickListener(
                    this,
                    position,
                    0
                )
            )
        }
    }

    interface Listener {
        fun onSelect(position: Int)

        fun onDelete(position: Int)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val textView: TextView?
        val deleteButton: ImageButton?

        init {
            textView = itemView.findViewById<View?>(R.id.id_search_history_text) as? TextView
            deleteButton =
                itemView.findViewById<View?>(R.id.id_search_history_text_delete) as? ImageButton
        }
    }
}
