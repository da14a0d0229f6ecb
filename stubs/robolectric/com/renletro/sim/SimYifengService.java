// Stand-in for the Yifeng POS card service app (com.yifengcom.yfpos, action com.yifeng.aidl): an IService whose
// RF field holds the simulated ID card, bound through Robolectric when install() runs.
package com.renletro.sim;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.yifengcom.yfpos.service.IService;

import org.robolectric.Shadows;

public class SimYifengService extends IService.Stub {
    private final SimCard card = SimData.get().idCard;

    public static void install(Application app) {
        Intent intent = new Intent("com.yifeng.aidl").setPackage("com.yifengcom.yfpos");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.yifengcom.yfpos", "com.yifengcom.yfpos.service.PosService"), new SimYifengService());
    }

    @Override
    public byte[] rfidOpenEx(int sec) {
        return new byte[]{0, (byte) (card == null ? 0 : 1)};
    }

    @Override
    public byte[] rfidApduEx(byte[] apdu, int mode) {
        byte[] resp = card.process(apdu);
        byte[] out = new byte[resp.length + 2];
        out[0] = (byte) resp.length;
        out[1] = (byte) (resp.length >> 8);
        System.arraycopy(resp, 0, out, 2, resp.length);
        return out;
    }

    @Override
    public void rfidCloseEx() {
    }
}
