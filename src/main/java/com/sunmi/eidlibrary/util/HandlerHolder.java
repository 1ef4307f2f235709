package com.sunmi.eidlibrary.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

/**
 * Holds the handler that posts onto the given looper, and the work thread with its handler when
 * one is set.
 */
public final class HandlerHolder {

    /**
     * The fields are public and mutable: thread and workHandler stay null until a caller sets
     * them.
     */
    public HandlerThread thread;
    public Handler workHandler;
    public Looper looper;
    public Handler mainHandler;

    public HandlerHolder(Looper looper) {
        this.looper = looper;
        // Posts go to the looper given here, which need not be the main one.
        this.mainHandler = new Handler(looper);
    }

    public boolean hasWorkHandler() {
        return workHandler != null;
    }

    /** Drops the runnable once destroy has released the handler. */
    public void post(Runnable runnable) {
        // The local copy means a null written by destroy between the check and the post can't
        // throw.
        Handler handler = mainHandler;
        if (handler != null) {
            handler.post(runnable);
        }
    }
}
