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
}
