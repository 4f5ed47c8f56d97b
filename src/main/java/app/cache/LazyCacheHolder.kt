package app.cache

import android.content.Context
import app.player.AudioController
import app.player.CacheStoreLock

/**
 * Builds the AudioController lazily on first request and reuses it afterwards.
 */
class LazyCacheHolder(context: Context) {
    var controller: AudioController? = null

    fun getCache(): AudioController? {
        if (controller == null) {
            // Double-checked locking: the second null check stops two threads that both saw null
            // from each creating a controller.
            synchronized(CacheStoreLock::class.java) {
                if (controller == null) {
                    controller = AudioController()
                }
            }
        }
        return controller
    }
}
