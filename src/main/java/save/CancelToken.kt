package save

/** Cancel flag of one queued render task; set from another thread, read by the render loop. */
class CancelToken {
    @Volatile
    var cancelled: Boolean = false
}
