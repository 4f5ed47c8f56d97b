/*
 * Sync start and stop hooks; a cloud disconnect calls onSyncStop on every task.
 */
package app.cloudsync

interface SyncListener {
    fun onSyncStart()
    fun onSyncStop()
}
