/*
 * Keeps the audio player and recording preferences and writes them as JSON to the audio recording
 * config file. The player-UI flag, play speed and both sync flags save in their property setters,
 * so each change rewrites the whole file. The recording type changes only through
 * setAudioRecordingType, which also saves. The other methods read or set the same fields under
 * other names.
 */
package app.settings

import app.drawing.model.StoragePaths
import com.google.gson.Gson
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import geometry.FileStorage
import java.io.File

class AudioSettings {

	@SerializedName("shrinkedPlayerUI")
	@Expose
	var shrinkedPlayerUI: Boolean = false
		set(value) {
			field = value
			save()
		}

	@SerializedName("audioRecordingType")
	@Expose
	var audioRecordingType: Int = DocumentMode.MULTIPLE_DOCUMENT.value
		/**
		 * Outside code must go through setAudioRecordingType, which stores the enum's value and
		 * saves.
		 */
		private set

	@SerializedName("audioPlaySpeed")
	@Expose
	var audioPlaySpeed: Float = 1f
		set(value) {
			// Keeps the speed within 0.1 to 4.0: 5f is stored as 4.0f and 0.05f as 0.1f, and the
			// clamped value is then saved.
			field = if (value < 0.1f) {
				0.1f
			} else if (value > 4f) 4.0f else value
			save()
		}

	@SerializedName("audioSyncRendering")
	@Expose
	var audioSyncRendering: Boolean = true
		set(value) {
			field = value
			save()
		}

	@SerializedName("addSyncDataInAudioPlaying")
	@Expose
	var addSyncDataInAudioPlaying: Boolean = true
		set(value) {
			field = value
			save()
		}

	/** The settings under the names the audio player and its option panels use. */
	fun isAudioControllerShrunk(): Boolean = shrinkedPlayerUI

	/** Stores the player's new shrunk state; the player buttons pass true to shrink it. */
	fun setExpanded(shrunk: Boolean) {
		shrinkedPlayerUI = shrunk
	}

	fun getPlaybackSpeed(): Float = audioPlaySpeed

	fun setPlaybackSpeed(speed: Float) {
		audioPlaySpeed = speed
	}

	/**
	 * Same as setPlaybackSpeed: the clamp and the save happen in the property setter.
	 */
	fun savePlaybackSpeed(speed: Float) = setPlaybackSpeed(speed)

	fun playbackSpeed(): Float = audioPlaySpeed

	fun recordingDocumentMode(): Int = audioRecordingType

	fun useAudioSyncRender(): Boolean = audioSyncRendering

	fun useAddAudioSyncInPlaying(): Boolean = addSyncDataInAudioPlaying

	// The names the audio settings page reads these by.
	fun getRecordingMode(): Int = audioRecordingType
	fun isAudioSyncRenderEnabled(): Boolean = audioSyncRendering
	fun isAddAudioSyncEnabled(): Boolean = addSyncDataInAudioPlaying

	/** The recording's document mode, as its [DocumentMode] value. */
	fun getDocumentMode(): Int = audioRecordingType

	fun setAudioRecordingType(type: DocumentMode) {
		this.audioRecordingType = type.value
		save()
	}

	fun save() {
		// Creates the platform settings folder if it is missing, before the writer is opened.
		val storagePath = StoragePaths.getPlatformSettingPath()
		val folder = File(storagePath)
		if (!folder.exists()) {
			folder.mkdirs()
		}
		val audioRecordingConfigPath = StoragePaths.getAudioRecordingConfigPath()
		// A plain Gson() ignores @Expose and writes every non-transient field.
		val gson = Gson()
		val createWriter = FileStorage.createWriter(FileStorage.rootDir, audioRecordingConfigPath)
		try {
			gson.toJson(this, createWriter)
			createWriter.flush()
			createWriter.close()
		} catch (e: Exception) {
			e.printStackTrace()
			// Closes the writer when serializing or flushing fails; runCatching swallows any error
			// from that close.
			runCatching { createWriter.close() }
		}
	}

}
