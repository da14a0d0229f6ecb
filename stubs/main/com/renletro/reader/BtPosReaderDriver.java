// Stand-in for the Bluetooth POS terminal's card SDK (SIM slot reached by device name): no such terminal is paired
// here, so connecting fails and the card channel answers nothing.
package com.renletro.reader;

import android.content.Context;

public class BtPosReaderDriver {

    public BtPosReaderDriver(Context context) {
    }

    /** Connects to the Bluetooth POS named {@code name}; false, none is paired. */
    public boolean connect(String name) {
        return false;
    }

    public void close() {
    }

    public boolean powerOn() {
        return false;
    }

    public void powerOff() {
    }

    /** Sends a hex APDU to the card, returns the hex reply ("" without a card). */
    public String transmit(String hexApdu) {
        return "";
    }
}
