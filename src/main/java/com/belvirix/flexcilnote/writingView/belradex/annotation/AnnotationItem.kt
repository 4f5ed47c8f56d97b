/*
 * Holds one annotation list entry: its link type, an int kept in pageIndex, and either a reference
 * key or a ReferenceLink document. Each constructor sets the other of those two to null, so an
 * entry never carries both.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import com.belvirix.flexciljsonmodel.jsonmodel.document.ReferenceLink

class AnnotationItem {
    enum class LinkType {
        REFERENCE_SOURCE, REFERENCE_DEST, NONE
    }

    val linkType: LinkType
    val pageIndex: Int
    val referenceKey: String?
    val document: ReferenceLink?

    /** The annotation type value the list built this entry for (held in [pageIndex]). */
    val objectIndex: Int get() = pageIndex

    /**
     * Only entries built this way have a referenceKey, so they are the only ones
     * AnnotationPage.findItemByKey can match.
     */
    constructor(linkType: LinkType, pageIndex: Int, referenceKey: String?) {
        this.linkType = linkType
        this.pageIndex = pageIndex
        this.referenceKey = referenceKey
        this.document = null
    }

    /**
     * Passing a bare null as the third argument is ambiguous between the two constructors, so
     * callers must pass a typed value.
     */
    constructor(linkType: LinkType, pageIndex: Int, document: ReferenceLink?) {
        this.linkType = linkType
        this.pageIndex = pageIndex
        this.referenceKey = null
        this.document = document
    }
}
