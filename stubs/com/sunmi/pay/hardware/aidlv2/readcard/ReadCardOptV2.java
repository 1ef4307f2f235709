/*
 * Stand-in for a payment terminal's card reader, a device that can't be had here. It holds the
 * card that a caller puts on it: its uid, its type (A or B), and the bytes it answers to any APDU
 * sent over its own type's exchange.
 */
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.RemoteException;

public class ReadCardOptV2 {

    /** The code when no card is on the reader. */
    public static final int NO_CARD = -2001;
    /** The code when the card does not speak the exchange's type. */
    public static final int WRONG_TYPE = -2002;

    private String uid;
    private boolean typeA;
    private byte[] answer;

    public void putCard(String uid, boolean typeA, byte[] answer) {
        this.uid = uid;
        this.typeA = typeA;
        this.answer = answer.clone();
    }

    public void cancelCheckCard() throws RemoteException {
    }

    public void cardOff(int cardType) throws RemoteException {
    }

    public void checkCard(int cardType, CheckCardCallbackV2 callback, int timeout) throws RemoteException {
        if (uid == null) {
            callback.onError(NO_CARD, "no card found in " + timeout + "s");
        } else {
            callback.findRFCard(uid);
        }
    }

    /** Type B: writes the answer as a two-byte big-endian length, then the bytes. */
    public int smartCardExChangePASS(int cardType, byte[] apdu, byte[] out) throws RemoteException {
        if (uid == null || typeA) {
            return uid == null ? NO_CARD : WRONG_TYPE;
        }
        out[0] = (byte) (answer.length >> 8);
        out[1] = (byte) answer.length;
        System.arraycopy(answer, 0, out, 2, answer.length);
        return 0;
    }

    /** Type A: writes the answer and returns its length. */
    public int transmitApdu(int cardType, byte[] apdu, byte[] out) throws RemoteException {
        if (uid == null || !typeA) {
            return uid == null ? NO_CARD : WRONG_TYPE;
        }
        System.arraycopy(answer, 0, out, 0, answer.length);
        return answer.length;
    }
}
