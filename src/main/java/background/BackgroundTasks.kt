package background

import app.pdf.session.CacheRegistry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Start-up work moved off the main thread: the template scan the note editor needs. */
object BackgroundTasks {
    @JvmStatic
    fun start() {
        CoroutineScope(Dispatchers.IO).launch {
            if (!CacheRegistry.templatesLoaded && !CacheRegistry.templatesLoading) {
                CacheRegistry.initTemplates()
            }
        }
    }
}
