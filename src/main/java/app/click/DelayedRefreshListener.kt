/*
 * Processing callback that acts only at the end: it cancels any pending run of the layout's
 * emptyRunnable and reposts it for 500 ms later, so ends that follow closely collapse into one
 * run.
 */
package app.click

import app.auth.ProcessingCallbacks
import com.belvirix.flexcilnote.derivedproduct.dreammakers.ui.DMCCourseListLayout

/** 处理回调：结束时重新投递布局的任务，延迟 500ms 执行 */
class DelayedRefreshListener(
    private val layout: DMCCourseListLayout
) : ProcessingCallbacks {
    override fun onComplete(documentName: String) {}
    override fun isCancelled(): Boolean = false
    override fun onStart() {}
    override fun onProgress(current: Int, total: Int) {}
    override fun onEnd() {
        layout.removeCallbacks(layout.emptyRunnable)
        layout.postDelayed(layout.emptyRunnable, 500L)
    }
}
