// Stand-in for the Bluetooth POS terminal's card SDK: the terminal's SIM slot holds the simulated SIM of
// stubs/data/reader/sim-card.json.
package com.renletro.reader;

import android.content.Context;

import com.renletro.cv.ByteUtil;
import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;

public class BtPosReaderDriver {

    private SimCard slot;
    private boolean connected;

    public BtPosReaderDriver(Context context) {
    }

    /** Connects to the Bluetooth POS named {@code name}. */
    public boolean connect(String name) {
        connected = name != null && !name.isEmpty();
        return connected;
    }

    public void close() {
        connected = false;
        slot = null;
    }

    /** Powers on the card in the SIM slot; false without a card. */
    public boolean powerOn() {
        slot = connected ? SimData.get().sim : null;
        return slot != null;
    }

    public void powerOff() {
        slot = null;
    }

    /** Sends a hex APDU to the powered card, returns the hex reply ("" without a card). */
    public String transmit(String hexApdu) {
        if (slot == null) {
            return "";
        }
        byte[] reply = slot.process(ByteUtil.hexToBytes(hexApdu));
        return ByteUtil.toHexString(reply, 0, 0, reply.length);
    }
}
