package app.listeners3;

import al.c0_2;

import org.jetbrains.annotations.NotNull;

/**
 * Receives a named event with its arguments; neither may be null.
 */
public interface EventListener {
    public void onEvent(@NotNull String eventName, @NotNull c0_2 args);
}
