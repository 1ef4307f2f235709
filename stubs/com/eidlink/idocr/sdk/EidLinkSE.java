/*
 * Stand-in for the outside reading SDK's SE and the decoding service behind it, which can't be had
 * here. A read reports onStart, then a request id computed from what the card gave (hex), or -3
 * when it gave nothing.
 */
package com.eidlink.idocr.sdk;

import android.nfc.Tag;

import com.eidlink.idocr.sdk.bean.EidlinkResult;
import com.eidlink.idocr.sdk.listener.OnGetResultListener;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.UnaryOperator;

public class EidLinkSE {

    /** The SELECT command sent to a card on a payment terminal's reader. */
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00};

    int readCount;
    int deviceType;

    public void setReadCount(int readCount) {
        this.readCount = readCount;
    }

    public void setDeviceType(int deviceType) {
        this.deviceType = deviceType;
    }

    public void readIDCard(Tag tag, OnGetResultListener listener) {
        listener.onStart();
        finish(tag.getId(), listener);
    }

    public void readTravel(Tag tag, String id, String birthday, String validity, boolean needReadImage,
                           OnGetResultListener listener) {
        listener.onStart();
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.writeBytes(tag.getId());
        data.writeBytes((id + birthday + validity + (needReadImage ? "+img" : ""))
                .getBytes(StandardCharsets.UTF_8));
        finish(data.toByteArray(), listener);
    }

    /**
     * Reads through the given transceive function, up to the read count times until the card
     * answers.
     */
    public void readIDCard(UnaryOperator<byte[]> transceive, OnGetResultListener listener) {
        listener.onStart();
        byte[] answer = new byte[0];
        for (int i = 0; i < Math.max(readCount, 1) && answer.length == 0; i++) {
            answer = transceive.apply(SELECT.clone());
        }
        finish(answer, listener);
    }

    private static void finish(byte[] data, OnGetResultListener listener) {
        if (data.length == 0) {
            listener.onFailed(-3, "card gave nothing to read");
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        EidlinkResult result = new EidlinkResult();
        result.reqId = hex.toString();
        listener.onSuccess(result);
    }
}
