package androidx.fragment.app

import android.content.Intent
import android.widget.Toast
import com.belvirix.flexcilnote.MainActivity
import com.belvirix.flexcilnote.activities.WritingViewActivity

/**
 * Runnable posted to the UI thread; [kind] picks the action and fixes the types of [a], [b] and
 * [c]: 4 reports a failed purchase check (activity, message, completion), 5 opens a document in
 * the editor (activity, document key, key maps).
 */
class i_2(val kind: Int, val a: Any?, val b: Any?, val c: Any?) : Runnable {
    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            4 -> {
                val activity = a as MainActivity
                Toast.makeText(activity, b as String, Toast.LENGTH_SHORT).show()
                (c as () -> Unit)()
            }
            5 -> {
                val activity = a as MainActivity
                val intent = Intent(activity, WritingViewActivity::class.java)
                intent.putExtra("openfilekey", b as String?)
                activity.startActivity(intent)
            }
        }
    }
}
