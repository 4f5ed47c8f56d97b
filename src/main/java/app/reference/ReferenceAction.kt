package app.reference

/**
 * The reference change an undoable edit hands to the editor to sync note references with it:
 * the operation and its payload (a [ReferenceList] for the object add/remove operations).
 */
class ReferenceAction(val operation: ReferenceOperation, val payload: Any?) {

    /** The operation under the name some callers read it by. */
    val type: ReferenceOperation get() = operation
}
