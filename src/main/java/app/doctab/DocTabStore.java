/*
 * Tab store contract: count tabs, and add or remove tabs by string key.
 */
package app.doctab;

public interface DocTabStore {
    int getTabCount();

    void addTab(String key);

    void removeTab(String key);
}
