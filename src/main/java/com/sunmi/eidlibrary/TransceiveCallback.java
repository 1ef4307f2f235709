/*
 * Carries card commands for EidReader.readCard over the pay kernel's NFC channel. Type B commands
 * go through smartCardExChangePASS, whose reply begins with a length, and type A commands go
 * through transmitApdu, whose return value is the reply length. A negative status or a
 * RemoteException yields an empty array.
 */
package com.sunmi.eidlibrary;

import android.os.RemoteException;

import com.sunmi.eidlibrary.util.Logger;
import com.sunmi.pay.hardware.aidl.AidlConstants;

import java.util.Arrays;

import sunmi.paylib.SunmiPayKernel;

class TransceiveCallback implements EidReadCardCallBack {

    @Override
    public byte[] transceiveTypeB(byte[] bytes) {
        Logger.debug("EidCore", "金融-NFC-身份证");

        try {

            // The reply is two big-endian length bytes followed by the data, e.g. bytes 0x00 0x90
            // give 144, and the data is copied from index 2 up to 146.
            byte[] response = new byte[260];
            int state = SunmiPayKernel.getInstance().mReadCardOptV2.smartCardExChangePASS(
                    AidlConstants.CardType.NFC.getValue(), bytes, response);
            if (state < 0) {
                // error
                Logger.warn("EidCore", "读卡失败..code:" + state);
                return new byte[0];
            }

            // 前两个字节为大端序的数据长度
            int rspLen = (response[0] & 0xff) << 8 | response[1] & 0xff;

            // Copies the rspLen data bytes that follow the length, indices 2 to rspLen + 1.
            return Arrays.copyOfRange(response, 2, rspLen + 2);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return new byte[0];
    }

    @Override
    public byte[] transceiveTypeA(byte[] bytes) {
        Logger.debug("EidCore", "金融-NFC-电子身份证");

        try {
            // transmitApdu returns the reply length, so state bytes are copied from the start of
            // the buffer; a state of 0 gives an empty array.
            byte[] response = new byte[255];
            int state = SunmiPayKernel.getInstance().mReadCardOptV2.transmitApdu(
                    AidlConstants.CardType.NFC.getValue(), bytes, response);
            if (state < 0) {
                // error
                Logger.warn("EidCore", "读卡失败..code:" + state);
                return new byte[0];
            }

            return Arrays.copyOfRange(response, 0, state);

        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return new byte[0];
    }
}
