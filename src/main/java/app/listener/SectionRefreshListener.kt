package app.listener

import android.annotation.SuppressLint
import androidx.recyclerview.widget.RecyclerView
import callback.ActionCallback
import com.belvirix.flexcilnote.edu.R
import com.belvirix.flexcilnote.ui.slideup.NoteEditLayout

/**
 * ActionCallback 인터페이스에 대한 구현,
 * NoteEditLayout 의 커버/템플릿 목록 UI 를 refresh 하는 콜백.
 */
class SectionRefreshListener(private val layout: NoteEditLayout) : ActionCallback {
    /**
     * Both lists are fully rebound because the callback does not report which items changed.
     */
    @SuppressLint("NotifyDataSetChanged")
    override fun onComplete() {
        // A missing adapter is skipped, but a missing view id makes findViewById return null and
        // this call fail.
        layout.findViewById<RecyclerView>(R.id.section_cover_listview).adapter?.notifyDataSetChanged()
        layout.findViewById<RecyclerView>(R.id.section_template_listview).adapter?.notifyDataSetChanged()
    }
}
