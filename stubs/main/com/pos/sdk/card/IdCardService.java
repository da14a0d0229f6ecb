// Stand-in for the POS terminal's contactless ID-card service behind ServiceManager.getCard(): the field
// holds the simulated ID card of stubs/data/reader/sim-card.json.
package com.pos.sdk.card;

import com.pos.sdk.utils.PosByteArray;
import com.renletro.detect.DetectListener;
import com.renletro.sim.SimCard;
import com.renletro.sim.SimData;

public class IdCardService {
    private final SimCard card = SimData.get().idCard;

    /** Looks for an ID card in the field; the listener hears the result on a worker thread. */
    public void openIDCardAndDetect(final int timeoutMs, final DetectListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (card != null) {
                    listener.onSuccess(1);
                } else {
                    listener.onError(-1, "no card within " + timeoutMs + " ms");
                }
            }
        }).start();
    }

    public PosByteArray transmitApduToIdCard(byte[] apdu) {
        if (card == null) {
            throw new IllegalStateException("no ID card in the field");
        }
        byte[] resp = card.process(apdu);
        return new PosByteArray(resp, resp.length);
    }

    /** Ends the card session; the next search finds the card again. */
    public void removeCard() {
    }
}
