package cloudservice

/** Hears whether connecting the cloud service worked. */
interface CloudServiceListener {
    fun onConnected()
    fun onFailed(errorCode: Int, message: String?)
}
