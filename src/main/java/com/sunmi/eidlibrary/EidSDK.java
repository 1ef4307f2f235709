package com.sunmi.eidlibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;

import java.util.Map;

/**
 * The library's entry point: every result reaches the app's {@link EidCall} on the main thread.
 */
public final class EidSDK {

    /** The package of the payment terminal's pay service, which the pay kernel binds to. */
    public static final String FINANCE_SDK_PACKAGE = "com.sunmi.pay.hardware";

    /** Integer, 1–5 (else 3): how many times a card is read. */
    public static final String PARAMS_READ_TIMES = "read_times";
    /** Integer: 2 for the electronic ID (type A), else 1 (type B). */
    public static final String PARAMS_FINANCE_ID_CARD_TYPE = "finance_id_card_type";
    /** Integer, 1–120 seconds (else 120): how long the payment terminal's reader waits for a card. */
    public static final String PARAMS_FINANCE_READ_CARD_TIMEOUT = "finance_read_card_timeout";
    /** Boolean: read a travel document. */
    public static final String PARAMS_IS_TRAVEL = "is_travel";
    /** String: the travel document's number. */
    public static final String PARAMS_TRAVEL_ID = "travel_id";
    /** String: the holder's birthday. */
    public static final String PARAMS_TRAVEL_BIRTHDAY = "travel_birthday";
    /** String: the travel document's validity. */
    public static final String PARAMS_TRAVEL_VALIDITY = "travel_validity";
    /** Boolean: read the travel document's image too. */
    public static final String PARAMS_TRAVEL_NEED_READ_IMG = "travel_need_read_img";

    /**
     * Only the application context is stored (see init), so no Activity is held.
     */
    @SuppressLint("StaticFieldLeak")
    static Context myContext;

    private EidSDK() {
    }

    /**
     * Call this before the start methods, because authorization reads myContext for the package
     * name.
     */
    public static void init(Context context, String appKey, EidCall callback) {
        myContext = context.getApplicationContext();
        EidCore.init(appKey, callback);
    }

    /**
     * params may be null; values are looked up by the PARAMS_ keys above.
     */
    public static void startCheckCard(Activity activity, EidCall callback, Map params) {
        EidCore.startCheckCard(activity, callback, params);
    }

    /**
     * Reports 4013 when the pay service package is not installed.
     */
    public static void startFinanceCheckCard(Activity activity, EidCall callback, Map params) {
        EidCore.startFinanceCheckCard(activity, callback, params);
    }

    /**
     * @deprecated the app hands each tag to {@link EidReader#nfcReadCard}; use
     * {@link #startCheckCard} instead.
     */
    @Deprecated
    public static EidReader getEidReader(int readCount, EidCall callback) {
        // readCount is how many times a card is read, as with PARAMS_READ_TIMES.
        return EidCore.getEidReader(readCount, callback);
    }

    /**
     * Drops the authorization, and results that arrive after this call reach no callback.
     */
    public static void destroy() {
        EidCore.destroy();
    }
}
