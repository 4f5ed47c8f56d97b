package app.sync

/**
 * An object an audio recording synced near a playback time: (distance in seconds from that time,
 * page key, object key).
 */
typealias SyncTimeItem = Triple<Double, String, String>
