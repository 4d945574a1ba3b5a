/*
 * A one-shot thread: once started it sleeps for delayMs and then runs the task on this same
 * thread. An interrupt during the sleep cancels the task, but an interrupt after the sleep has no
 * effect.
 */
package com.obvivik.reversetethering.util;

/**
 * Runs a task after a delay unless interrupted before the delay passes.
 */
public class DelayedTaskThread extends Thread {

    private final long delayMs;
    private final Runnable task;

    public DelayedTaskThread(long delayMs, Runnable task) {
        this.delayMs = delayMs;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException e) {
            return;
        }
        task.run();
    }
}
