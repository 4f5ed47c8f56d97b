/*
 * Declares callbacks for selecting a search result by key and clearing results.
 */
package app.listener;

public interface SearchResultCallback {
    void onSelect(String key);
    void onClear();
}
