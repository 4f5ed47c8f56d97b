/*
 * Declares callbacks for a search view starting, ending and changing its query text.
 */
package app.listener;

public interface SearchViewCallback {
    void onSearchStart();
    void onSearchEnd();
    void onQueryChanged(String query);
}
