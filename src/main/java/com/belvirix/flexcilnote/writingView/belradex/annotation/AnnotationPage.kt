/*
 * Groups the AnnotationItems of one page, identified by pageIndex and pageKey, in insertion order,
 * and lets the list count and index them under an AnnotationTool filter. The filters use these
 * rules: LINK takes any link type other than NONE; MASKING takes NONE items whose pageIndex equals
 * the masking or annotationMasking type value; ANNOTATION takes the other NONE items; ALL takes
 * everything. countItems and getItem use the same tests, so any index from 0 below
 * countItems(filter) gives a non-null item from getItem with that filter.
 */
package com.belvirix.flexcilnote.writingView.belradex.annotation

import app.drawing.model.AnnotationType
import app.filemanager.option.AnnotationTool

class AnnotationPage(val pageIndex: Int, val pageKey: String) {
    private val items: MutableList<AnnotationItem> = ArrayList<AnnotationItem>()

    fun addItem(item: AnnotationItem) {
        items.add(item)
    }

    /**
     * Every case except ALL scans the whole list on each call.
     */
    fun countItems(filter: AnnotationTool): Int {
        return when (filter) {
            AnnotationTool.ALL -> items.size
            AnnotationTool.LINK -> {
                items.count { item -> item.linkType != AnnotationItem.LinkType.NONE }
            }
            AnnotationTool.MASKING -> {
                items.count { item -> item.linkType == AnnotationItem.LinkType.NONE && (item.pageIndex == AnnotationType.masking.value || item.pageIndex == AnnotationType.annotationMasking.value) }
            }
            AnnotationTool.ANNOTATION -> {
                items.count { item -> item.linkType == AnnotationItem.LinkType.NONE && item.pageIndex != AnnotationType.masking.value && item.pageIndex != AnnotationType.annotationMasking.value }
            }
        }
    }

    /**
     * The index counts only the items that pass the filter. For example, with items [NONE masking,
     * SOURCE, NONE other, DEST], LINK and index 1: the first item is skipped, SOURCE is at counter
     * 0 and raises it to 1, the third is skipped, and DEST matches counter 1 and is returned. With
     * ALL, a negative index reaches items[index] and throws IndexOutOfBoundsException; the
     * filtered cases return null for it.
     */
    fun getItem(index: Int, filterType: AnnotationTool):AnnotationItem? {
        when (filterType) {
            AnnotationTool.ALL -> {
                if (index < items.size) {
                    return items[index]
                } else {
                    return null
                }
            }
            AnnotationTool.LINK -> {
                var counter = 0
                for (item in items) {
                    if(item.linkType != AnnotationItem.LinkType.NONE ){
                        if(counter == index) {
                            return item
                        }
                    }else{
                        // continue skips counter++, so items that fail the filter do not use up an
                        // index position.
                        continue
                    }
                    counter++
                }
                return null
            }
            AnnotationTool.MASKING -> {
                var counter = 0
                for (item in items) {
                    if(item.linkType == AnnotationItem.LinkType.NONE && (item.pageIndex == AnnotationType.masking.value || item.pageIndex == AnnotationType.annotationMasking.value)){
                        if(counter == index) {
                            return item
                        }
                    }else{
                        continue
                    }
                    counter++
                }
                return null
            }
            AnnotationTool.ANNOTATION -> {
                var counter = 0
                for (item in items) {
                    if(item.linkType == AnnotationItem.LinkType.NONE && item.pageIndex != AnnotationType.masking.value && item.pageIndex != AnnotationType.annotationMasking.value){
                        if(counter == index) {
                            return item
                        }
                    }else{
                        continue
                    }
                    counter++
                }
                return null
            }
        }
    }

    /**
     * Returns the first match in insertion order. Items built with a ReferenceLink have a null
     * referenceKey and never match, because key is non-null.
     */
    fun findItemByKey(key: String):AnnotationItem? {
        return items.firstOrNull { item ->
            (item.referenceKey == key)
        }
    }

}
