package app.reference

import com.belvirix.flexciljsonmodel.jsonmodel.document.Reference2

/** The note references an add/remove edit touched, carried as a [ReferenceAction] payload. */
class ReferenceList(val references: List<Reference2>) {

    /** The references under the name some callers read them by. */
    val refs: List<Reference2> get() = references
}
