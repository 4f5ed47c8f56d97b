package app.document.core

import android.util.ArraySet
import app.pdf.session.CacheRegistry

/**
 * Whether any of the documents named by [keys] holds a link (a highlight and its note) whose
 * other end lies in a document outside [keys]: backing those documents up alone cuts the link.
 */
fun DocumentManager.hasLinkedReferences(keys: Collection<String>): Boolean {
    val docKeys = keys.mapNotNull { findFileItem(it, true)?.getDocumentKey() }.toSet()
    return docKeys.any { docKey ->
        val session = CacheRegistry.openDocument(docKey) ?: return@any false
        val refs = (session.highlightRefs ?: emptyList()) + (session.noteRefs ?: emptyList())
        refs.any { ref ->
            val from = ref.source.getDocumentKey()
            val to = ref.destination.getDocumentKey()
            (from.isNotEmpty() && from !in docKeys) || (to.isNotEmpty() && to !in docKeys)
        }
    }
}

/** Whether the selected items can be backed up as they are, without cutting links; null for no selection. */
fun DocumentManager.canSelect(selected: ArraySet<*>?): Boolean? =
    selected?.let { !hasLinkedReferences(it.filterIsInstance<String>()) }
