package app.listener;

import java.util.List;

/**
 * Mutable holder for a search; fields start null and false.
 */
public final class SearchState {

    public String query;
    public List<String> results;

    public SearchViewCallback callback;

    public boolean isActive;

    // As a move request: the folder the items come from, and the items.
    public String getFolderKey() {
        return query;
    }

    public void setFolderKey(String folderKey) {
        query = folderKey;
    }

    public List<String> getItemKeys() {
        return results;
    }

    public void setItemKeys(List<String> itemKeys) {
        results = itemKeys;
    }
}
