// Stand-in for the POS terminal SDK's contact card manager (com.pos.sdk.card.PosCardManager): the terminal's
// card slot holds the simulated SIM of stubs/data/reader/sim-card.json.
package com.pos.sdk.card;

import android.os.Bundle;

import com.pos.sdk.utils.PosByteArray;
import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;

public class PosCardManager {
    private static PosCardManager instance;
    private final SimCard sim = SimData.get().sim;
    private boolean powered;

    public static synchronized PosCardManager getDefault() {
        if (instance == null) {
            instance = new PosCardManager();
        }
        return instance;
    }

    /** Powers the card on; 0 when a card answers. */
    public int resetCard() {
        powered = sim != null;
        return powered ? 0 : -1;
    }

    public int removeCard(Bundle options) {
        powered = false;
        return 0;
    }

    public int close() {
        powered = false;
        return 0;
    }

    /** Sends an APDU to the powered card; the answer's data and status word come back apart. */
    public int transmitApduToCard(byte[] apdu, int len, PosByteArray data, PosByteArray sw) {
        if (!powered) {
            return -1;
        }
        byte[] cmd = new byte[len];
        System.arraycopy(apdu, 0, cmd, 0, len);
        byte[] resp = sim.process(cmd);
        byte[] body = new byte[resp.length - 2];
        System.arraycopy(resp, 0, body, 0, body.length);
        data.set(body.length > 0 ? body : null);
        sw.set(new byte[]{resp[resp.length - 2], resp[resp.length - 1]});
        return 0;
    }
}
