/*
 * A process-wide player keeps one document's recordings as a playlist and drives a single
 * AudioController, receiving that controller's callbacks itself. load builds the playlist from the
 * document's audio keys and notifies registered listeners. seekBy turns a relative offset into a
 * recording plus an offset inside it and hands both to play. play either seeks within the current
 * recording, or loads a new one and parks the offset in pendingSeek until onSourceChanged applies
 * it. position is kept current by play and onProgress, and seekBy measures from it.
 */
package app.audio

import app.bookmark.AudioBookmarkSync
import app.drawing.model.StoragePaths
import app.player.AudioController
import app.player.PlaybackCallback as AudioControllerListener
import com.google.android.gms.cloudmessaging.AudioNotice
import recording.AudioRecordingReferences
import java.io.File
import kotlin.math.max

object AudioPlayer : AudioControllerListener {
    interface PlaybackCallback {
        fun onPlaylistUpdated()
    }

    /**
     * The controller's callback is this object, so its events arrive in the overrides below.
     */
    private val controller: AudioController = AudioController().apply {
        this.callback = this@AudioPlayer
    }

    /**
     * Notified in registration order after each load that finds audio keys.
     */
    val listeners = ArrayList<PlaybackCallback>()

    /** The shared controller the player screens drive. */
    fun getController(): AudioController = controller

    /** Registers a screen to hear when the playlist changes. */
    fun addListener(listener: PlaybackCallback) {
        listeners.add(listener)
    }


    /**
     * The key last passed to load.
     */
    var docKey: String? = null
    /**
     * The recording last handed to the controller by play; play compares against it to choose
     * between seeking and reloading.
     */
    var audioKey: String? = null
    var playlist: ArrayList<AudioBookmarkSync>? = null
    var playing : Boolean = false
    var currentDoc : AudioRecordingReferences? = null
    /**
     * Milliseconds into the current recording, set by play and onProgress and reset to 0 by load.
     */
    var position: Long = 0L
    /**
     * Set by play when it switches recordings and cleared by onSourceChanged once applied.
     */
    var pendingSeek: Long? = null
    var initialized = false
    var ready = false

    /**
     * Sums lastModified, which holds each recording's length in seconds, skipping the recording
     * AudioRecorder is still writing; e.g. 10, 20 and a live 5 give 30.0.
     */
    fun getRemainingDuration(): Double {
        val source = playlist
        if (source == null) {
            return 0.0
        }
        // The segment that is still being recorded is not counted
        var key: String? = null
        val recorder = AudioRecorder.currentDoc
        if (AudioRecorder.isRecording() && recorder != null) {
            key = recorder.audioKey
        }
        var total: Double = 0.0
        for (item in source) {
            if (item.audioKey != key) {
                total += item.lastModified
            }
        }
        return total
    }
    /**
     * Matches by substring, so part of a key finds the first entry whose key contains it; null
     * with no playlist or no match.
     */
    fun findAudio(audioKey: String) : AudioBookmarkSync? {
        val list = playlist ?: return null
        return list.find{ it.audioKey.contains(audioKey) }
    }
    fun getTotalDuration(): Double {
        return playlist?.sumOf { it.lastModified } ?: 0.0
    }

    fun hasActiveController(): Boolean {
        return controller.isActive()
    }

    /**
     * Keys whose sync info fails to load are skipped, so the playlist can be shorter than
     * audioKeys. With no audio keys, audioKey and playlist are cleared and listeners are not told.
     * Either way, position returns to 0 and initialized is set.
     */
    fun load(documentKey: String) {

        currentDoc = AudioRecordingReferences.DocumentInfoFactory.create(documentKey)
        docKey = String(documentKey.toCharArray())

        val audioKeys = currentDoc?.audioKeys

        if (audioKeys != null) {
            playlist = arrayListOf<AudioBookmarkSync>().apply {
                for (audioKey in audioKeys) {
                    val info = AudioBookmarkSync.SyncFilePaths.loadSyncInfoFor(audioKey, false) ?: continue
                    add(info)
                }
            }

            for (l in listeners) {
                l.onPlaylistUpdated()
            }

        } else {
            audioKey = null
            playlist = null
        }

        position = 0
        initialized = true
    }
    /**
     * Works in milliseconds. With entries of 10, 20 and 5 s and the second one at 4000, the played
     * time is 14000. seekBy(3000) gives 17000; this passes the first 10000 and lands in the second
     * entry at 7000. seekBy(-20000) clamps to the first entry at 0. seekBy(22000) passes the 35000
     * total and goes to the end of the last entry, at 5000.
     */
    fun seekBy(timeMillis: Long) {
        val list = playlist ?: return
        val key = audioKey ?: return

        // Time already played across the whole playlist
        var spendTime = 0L

        for (entry in list) {
            // The match ignores case and allows the stored key to contain the entry's key. If no
            // entry matches, every entry's full length is counted.
            if (key.contains(entry.audioKey, true)) {
                spendTime += position
                break
            } else {
                spendTime += (entry.lastModified * 1000).toLong()
            }
        }

        val totalDuration = (getTotalDuration() * 1000).toLong()
        var elaspedTime = spendTime + timeMillis
        var targetKey: String? = null

        if (elaspedTime < 0) {
            targetKey = list.firstOrNull()?.audioKey
            elaspedTime = 0
        } else if (elaspedTime <= totalDuration) {
            for (entry in list) {
                val duration = (entry.lastModified * 1000).toLong()
                if (elaspedTime >= duration) {
                    elaspedTime -= duration
                } else {
                    targetKey = entry.audioKey
                    break
                }
            }
            // A target exactly equal to the total, such as 35000 above, uses up every entry and
            // finds no target, so nothing is played.
            if (targetKey == null) {
                elaspedTime = 0
            }
        } else {
            targetKey = list.lastOrNull()?.audioKey
            elaspedTime = list.lastOrNull()?.let { (it.lastModified * 1000).toLong() } ?: 0
        }

        if (targetKey != null) {
            play(max(0L, elaspedTime), targetKey, false)
        }
    }
    /**
     * If the key matches the current recording, this only seeks, and it reloads only when the
     * controller is inactive and loadIfInactive is set. A new key stops and loads the new source,
     * then parks the offset in pendingSeek, because seeking must wait for onSourceChanged.
     */
    fun play(timeMillis: Long, audioKey: String, loadIfInactive: Boolean) {
        if (this.audioKey == audioKey) {
            position = timeMillis
            controller.seekTo(timeMillis)
            playing = true
            if (!hasActiveController() && loadIfInactive) {
                controller.load(audioKey)
            }
        } else {
            playing = false
            controller.stop()
            controller.load(audioKey)
            this.audioKey = audioKey
            playing = true
            position = timeMillis
            pendingSeek = timeMillis
        }
    }
    /**
     * The playing flag is cleared even when there is no active controller to pause.
     */
    fun pause() {
        playing = false
        if (hasActiveController()) {
            controller.pause()
        }
    }
    /**
     * Deletes the folder only if the path exists and is a directory.
     */
    fun deleteAudioDir(docKey: String) {
        val directory = File(StoragePaths.getAudioFolderPath(docKey))
        if (directory.isDirectory && directory.exists()) {
            directory.deleteRecursively()
        }
    }

    /**
     * The parked seek is applied once, then cleared, so later source changes do not seek again.
     */
    override fun onSourceChanged(source: String?) {
        val pending = pendingSeek
        if (pending != null) {
            controller.seekTo(pending)
            pendingSeek = null
        }
    }
    override fun onInfoUpdate(throwable: AudioNotice) {
        // do nothing
    }
    override fun onPlay() {
        // do nothing
    }
    /**
     * Keeps position current for seekBy's measurement of played time.
     */
    override fun onProgress(position: Long) {
        this.position = position
    }
    override fun onSeek(position: Long) {
        // do nothing
    }
    override fun onStop() {
        playing = false
    }

    // Names the writing fragment reads the player by.

    fun isPlaying(): Boolean = playing

    /** One-shot: the next document change loads no audio (the flag then clears). */
    var skipNextLoad = false

    /** The document whose recordings are loaded. */
    val loadedKey: String? get() = docKey

    /** The recording being played. */
    val currentKey: String? get() = audioKey

    /** A seek waiting for the player to be ready, in milliseconds. */
    val seekPosition: Long? get() = pendingSeek
}
