package com.sunmi.eidlibrary;

import android.app.Activity;
import android.nfc.NfcAdapter;

/**
 * Holds the phone's NFC adapter.
 */
final class NfcHolder {

    private static final NfcHolder INSTANCE = new NfcHolder();

    /**
     * Set outside this class, and readTag throws NullPointerException while it is null.
     */
    NfcAdapter adapter;

    private NfcHolder() {
    }

    static NfcHolder getInstance() {
        return INSTANCE;
    }

    /**
     * Turns on reader mode on the activity for NFC-A and NFC-B; each tag found goes to the callback.
     */
    void readTag(Activity activity, NfcAdapter.ReaderCallback callback) {
        // Only NFC-A and NFC-B tags reach the callback, and reader mode applies while this
        // activity is in the foreground.
        adapter.enableReaderMode(activity, callback,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B, null);
    }
}
