/*
 * Holds two untyped lists, all items and the selected items, both created empty; the references
 * are final but the contents can change.
 */
package app.control;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;

public final class ItemLists {

    @NotNull
    public final ArrayList items;

    @NotNull
    public final ArrayList selectedItems;

    public ItemLists() {
        this.items = new ArrayList();
        this.selectedItems = new ArrayList();
    }
}
