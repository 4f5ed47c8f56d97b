package undo;

import java.util.Stack;

public final class BoundedStack<E> extends Stack<E> {
    public final int capacity = 128;

    // Drops the oldest element once the stack is full.
    @Override
    public final E push(E e) {
        if (super.size() >= this.capacity) {
            // Removing index 0 shifts every element, so each push on a full stack costs O(n).
            super.removeElementAt(0);
        }
        return super.push(e);
    }
}
