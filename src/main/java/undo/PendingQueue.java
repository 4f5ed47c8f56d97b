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

    // The page model's callers name the stacks by what they hold for the toolbar: the undo stack
    // is the page's made changes ("annotations", "added"), the redo stack the undone ones
    // ("shapes", "removed").
    @NotNull
    public BoundedStack<AnnotationItem> getAnnotations() {
        return undoStack;
    }

    @NotNull
    public BoundedStack<AnnotationItem> getAdded() {
        return undoStack;
    }

    @NotNull
    public BoundedStack<AnnotationItem> getShapes() {
        return redoStack;
    }

    @NotNull
    public BoundedStack<AnnotationItem> getRemoved() {
        return redoStack;
    }
}
