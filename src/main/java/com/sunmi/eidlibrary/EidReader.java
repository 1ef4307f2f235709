package com.sunmi.eidlibrary;

import android.nfc.Tag;

import com.eidlink.idocr.sdk.EidLinkSE;

/**
 * Reads a card through the reading SDK's SE and reports through {@link EidCore.ResultListener}.
 */
public final class EidReader {

    /**
     * Null until the SE is built; updateEidReader replaces it later.
     */
    private EidLinkSE se;

    EidReader(EidLinkSE se) {
        this.se = se;
    }

    boolean hasEidReader() {
        return se != null;
    }

    void updateEidReader(EidLinkSE se) {
        this.se = se;
    }

    /**
     * Reads an ID card from the tag; a tag handed in before authorization has ended is kept and
     * read once authorized.
     */
    public void nfcReadCard(Tag tag) {
        // With no SE yet, the tag waits in EidCore instead of failing here.
        if (se == null) {
            EidCore.setNfcTag(tag);
            return;
        }
        se.readIDCard(tag, new EidCore.ResultListener());
    }

    /**
     * Unlike nfcReadCard, this throws NullPointerException when no SE is set.
     */
    void nfcReadTravel(Tag tag, String id, String birthday, String validity, boolean needReadImage) {
        se.readTravel(tag, id, birthday, validity, needReadImage, new EidCore.ResultListener());
    }

    /**
     * Reads the card on a payment terminal's reader: type A for the electronic ID (2), else type B.
     */
    void readCard(int idCardType, EidReadCardCallBack callBack) {
        // Each read gets a fresh ResultListener, which reports through EidCore.
        se.readIDCard(idCardType == 2 ? callBack::transceiveTypeA : callBack::transceiveTypeB,
                new EidCore.ResultListener());
    }
}
