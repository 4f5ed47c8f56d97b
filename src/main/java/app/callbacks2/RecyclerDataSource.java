/*
 * Item source for a list: names by index, membership by id, clearing, and listener registration
 * for each ListItem.
 */
package app.callbacks2;

import org.jetbrains.annotations.NotNull;

public interface RecyclerDataSource {
    @NotNull
    String getItemName(int index);

    void registerListener(@NotNull ListItem listItem);

    void clearItems();

    boolean containsItem(@NotNull String id);

    void unregisterListener(@NotNull ListItem listItem);
}
