/*
 * Mutable sync marker that starts at order -1 and mode NONE.
 */
package response

class SyncState {
    var order: Int = -1
    var mode: SyncMode = SyncMode.NONE
}
