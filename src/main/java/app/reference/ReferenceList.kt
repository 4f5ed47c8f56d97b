package app.reference

import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink

/** The note references an add/remove edit touched, carried as a [ReferenceAction] payload. */
class ReferenceList(val references: List<ReferenceLink>) {

    /** The references under the name some callers read them by. */
    val refs: List<ReferenceLink> get() = references
}
