/*
 * A Stack capped at a given size: before each push or add, when the size has reached the limit,
 * the oldest element at index 0 is dropped, so with limit 3, pushing A, B, C, D leaves B, C, D.
 */
package com.zaltafen.pmx_client.utils;

import java.util.Stack;

public class LimitedStack<E> extends Stack<E> {

    private int mLimit;

    public LimitedStack(int limit) {
        mLimit = limit;
    }

    @Override
    public E push(E object) {
        removeFirstItemIfNeeded();
        return super.push(object);
    }

    private void removeFirstItemIfNeeded() {
        int size = size();
        if (size == mLimit) {
            this.remove(0);
        }
    }

    @Override
    public void add(int location, E object) {
        removeFirstItemIfNeeded();
        super.add(location, object);
    }

    @Override
    public synchronized boolean add(E object) {
        removeFirstItemIfNeeded();
        return super.add(object);
    }

}
