package com.sunmi.eidlibrary;

/**
 * The app's callback: every result and error reaches it as a code and a message, on the main
 * thread.
 */
public interface EidCall {

    /**
     * This can run several times for one read, as 10000000, then 10000001, then 30000003.
     */
    void onCallData(int code, String msg);
}
