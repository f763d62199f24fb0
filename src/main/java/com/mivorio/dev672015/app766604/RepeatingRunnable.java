/*
 * Runs a task repeatedly on the main looper. run does the task and reposts itself while the
 * running flag is set, so start, stop and every run meet on the same queue.
 */
package com.mivorio.dev672015.app766604;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread once a second until stopped. Starting it while it runs changes
 * nothing; stopping it drops any pending run at once, and it can be started again.
 */
public class RepeatingRunnable implements Runnable {

    private static final long INTERVAL_MILLIS = 1000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Checked in run, so a run that is already dequeued when stop is called does nothing and does
     * not repost.
     */
    private boolean running;

    public RepeatingRunnable(Runnable task) {
        this.task = task;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first run comes one interval after start, not at once.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        // Dropping the pending post means a later start begins a single fresh chain, never two.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
