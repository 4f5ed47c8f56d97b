/*
 * Receives an event by its name together with a list of arguments.
 */
package app.listeners3;

import java.util.List;
import org.jetbrains.annotations.NotNull;

public interface EventListener {
    public void onEvent(@NotNull String eventName, @NotNull List args);
}
