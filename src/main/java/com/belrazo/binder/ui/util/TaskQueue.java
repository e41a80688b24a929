package com.belrazo.binder.ui.util;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * TaskQueue manages a queue to queue {@link ActivityTask} object.
 */
public class TaskQueue {
    /**
     * Shared instance, created eagerly; the public constructor still allows separate queues.
     */
    private static volatile TaskQueue instance = new TaskQueue();
    private ConcurrentLinkedQueue<ActivityTask> tasks;

    public TaskQueue() {
        tasks = new ConcurrentLinkedQueue<>();
    }

    /**
     * Get task queue instance.
     *
     * @return The {@link TaskQueue} instance
     */
    public static TaskQueue getInstance() {
        return instance;
    }

    /**
     * Add a task to the queue.
     *
     * @param task The {@link ActivityTask} to be queued
     */
    public void enqueue(ActivityTask task) {
        // ConcurrentLinkedQueue rejects null, so a null task throws NullPointerException.
        tasks.add(task);
    }

    /**
     * Get the whole queue.
     *
     * @return The queue of tasks
     */
    public Queue<ActivityTask> getQueue() {
        // Returns the live queue, so changes made through it affect every user of this TaskQueue.
        return tasks;
    }

    /**
     * Has pending tasks or not.
     *
     * @return true if the queue is not empty
     */
    public boolean hasPending() {
        return !tasks.isEmpty();
    }

    /**
     * Take a task from the queue.
     *
     * @return The {@link ActivityTask}
     */
    public ActivityTask poll() {
        // Returns null when empty. Another thread may take the last task after hasPending()
        // returns true, so check this result.
        return tasks.poll();
    }
}
