/*
 * Mutable holder for one search content data object, null until assigned.
 */
package app.document.core;

import com.belvirix.flexcilnote.data.GlobalSearchContentDaoData;

public final class SearchContentHolder {
    public GlobalSearchContentDaoData content;
}
