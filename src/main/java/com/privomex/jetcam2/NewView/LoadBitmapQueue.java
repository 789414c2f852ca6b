package com.privomex.jetcam2.NewView;

import java.util.LinkedList;

/**
 * First-in first-out queue of waiting thumbnail tasks. poll and remove both take the oldest task.
 */
public class LoadBitmapQueue<T> {
    private final LinkedList<T> list = new LinkedList<>();

    public void offer(T task) {
        list.offer(task);
    }

    /**
     * Null when the queue is empty.
     */
    public T poll() {
        return list.poll();
    }

    /**
     * Throws NoSuchElementException when the queue is empty.
     */
    public T remove() {
        return list.remove();
    }

    public int size() {
        return list.size();
    }

    public void clear() {
        list.clear();
    }
}
