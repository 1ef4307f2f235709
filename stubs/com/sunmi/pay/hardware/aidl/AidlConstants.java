/*
 * Stand-in for the pay service's constants, which come with the terminal: the card type that the
 * card reader is asked for.
 */
package com.sunmi.pay.hardware.aidl;

public final class AidlConstants {

    private AidlConstants() {
    }

    public enum CardType {
        NFC(4);

        private final int value;

        CardType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
