package networkstate

/** Told when the user taps retry on a network-state view. */
interface NetworkRetryListener {
    fun onRetry()
}
