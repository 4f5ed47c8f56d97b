package playback

import com.google.android.gms.cloudmessaging.u_2

/** Reported to the playback listeners when a recording cannot be opened for playing. */
class PlaybackErrorInfo : u_2("The recording could not be opened for playback")
