package com.google.android.gms.cloudmessaging

/**
 * The app's own notice type for recording and playback trouble (the shrinker placed it in this
 * package): the recorder and the player hand it to their listeners instead of throwing.
 */
open class AudioNotice(message: String?) : Exception(message)
