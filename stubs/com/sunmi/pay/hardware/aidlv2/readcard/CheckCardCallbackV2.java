/*
 * Stand-in for the pay service's card-check callback, which comes with the terminal.
 */
package com.sunmi.pay.hardware.aidlv2.readcard;

import android.os.Bundle;
import android.os.RemoteException;

public interface CheckCardCallbackV2 {

    void findMagCard(Bundle bundle) throws RemoteException;

    void findICCard(String atr) throws RemoteException;

    void findRFCard(String uuid) throws RemoteException;

    void onError(int code, String message) throws RemoteException;

    void findICCardEx(Bundle bundle) throws RemoteException;

    void findRFCardEx(Bundle bundle) throws RemoteException;

    void onErrorEx(Bundle bundle) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one is no Binder.
     */
    abstract class Stub implements CheckCardCallbackV2 {
    }
}
