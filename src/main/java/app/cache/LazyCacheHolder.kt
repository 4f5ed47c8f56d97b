package app.cache

import android.content.Context
import app.audio.AudioPlayer
import app.player.AudioController
import app.player.CacheStoreLock

/**
 * Hands out the shared player's AudioController (the one recordings play through), so a call or
 * unplugged headphones pause what is playing.
 */
class LazyCacheHolder(context: Context) {
    var controller: AudioController? = null

    fun getCache(): AudioController? {
        if (controller == null) {
            // Double-checked locking: the second null check stops two threads that both saw null
            // from each creating a controller.
            synchronized(CacheStoreLock::class.java) {
                if (controller == null) {
                    controller = AudioPlayer.getController()
                }
            }
        }
        return controller
    }
}
