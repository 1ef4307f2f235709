package com.sunmi.eidlibrary;

/**
 * Sends an APDU to the card on a payment terminal's reader and returns the card's answer, empty
 * on failure.
 */
interface EidReadCardCallBack {

    /**
     * EidReader.readCard uses this for every card type except 2.
     */
    byte[] transceiveTypeB(byte[] bytes);

    byte[] transceiveTypeA(byte[] bytes);
}
