package playback

import com.google.android.gms.cloudmessaging.AudioNotice

/** Reported to the playback listeners when a recording cannot be opened for playing. */
class PlaybackErrorInfo : AudioNotice("The recording could not be opened for playback")
