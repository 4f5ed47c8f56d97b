package undo;

import app.reference.AnnotationItem;

import org.jetbrains.annotations.NotNull;

/**
 * Each stack keeps at most 128 items and drops the oldest beyond that.
 */
public final class PendingQueue {
    @NotNull
    public final BoundedStack<AnnotationItem> undoStack = new BoundedStack<>();

    @NotNull
    public final BoundedStack<AnnotationItem> redoStack = new BoundedStack<>();
}
