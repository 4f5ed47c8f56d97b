/*
 * Creates a new, empty ArrayList on each call, for use as a pool factory.
 */
package app.pool;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public final class ListFactory implements FactoryPools.ObjectFactory<List<Object>> {
    @NonNull
    @Override
    public List<Object> create() {
        return new ArrayList<>();
    }
}
