/*
 * Wraps a Thread so callers can start it, name it, lower its priority and join it without handling
 * InterruptedException.
 */
package com.motorola.gallery;

/**
 * A worker thread whose join() needs no try block: it wraps a Thread instead of extending one.
 */
public class CameraThread {
    private final Thread mThread;

    public CameraThread(Runnable r) {
        mThread = new Thread(r);
    }

    public void setName(String name) {
        mThread.setName(name);
    }

    public void start() {
        mThread.start();
    }

    /**
     * Lowers the priority of the worker, also when it is already running, so the UI comes first.
     */
    public void toBackground() {
        mThread.setPriority(Thread.MIN_PRIORITY);
    }

    /**
     * Waits for the worker to end. An interrupt does not end the wait early.
     */
    public void join() {
        boolean interrupted = false;
        // Loops until the thread is dead. An interrupt during join is remembered and set again on
        // the calling thread afterwards, so callers can still see it.
        while (mThread.isAlive()) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
