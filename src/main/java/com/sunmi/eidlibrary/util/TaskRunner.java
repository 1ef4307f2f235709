package com.sunmi.eidlibrary.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The one background executor of the library: its tasks run one after another.
 */
public final class TaskRunner {

    private TaskRunner() {
    }

    /**
     * The executor is created on the first call to getExecutor and never shut down.
     */
    public static final class Holder {

        /**
         * With a single thread, waiting on an empty task proves every task submitted before it has
         * finished.
         */
        private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();

        private Holder() {
        }

        public static ExecutorService getExecutor() {
            return EXECUTOR;
        }
    }
}
