/*
 * Holds one raw mutable list that callers fill and read directly.
 */
package app.registry;

import java.util.ArrayList;

public final class EntryListHolder {
    public final ArrayList entries = new ArrayList();
}
