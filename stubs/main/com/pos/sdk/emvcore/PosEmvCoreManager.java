// Stand-in for the terminal's EMV kernel service (com.pos.sdk.emvcore.PosEmvCoreManager): keeps the terminal
// applications and CA public keys added to it, in the lists below.
package com.pos.sdk.emvcore;

import java.util.ArrayList;
import java.util.List;

public class PosEmvCoreManager {
    private static final PosEmvCoreManager instance = new PosEmvCoreManager();
    public final List<PosEmvAppList> apps = new ArrayList<>();
    public final List<PosEmvCapk> capks = new ArrayList<>();

    public static PosEmvCoreManager getDefault() {
        return instance;
    }

    public int EmvEnvInit() {
        apps.clear();
        capks.clear();
        return 0;
    }

    public int EmvAddTermSptApp(PosEmvAppList app) {
        apps.add(app);
        return 0;
    }

    public int EmvAddCapk(PosEmvCapk capk) {
        capks.add(capk);
        return 0;
    }
}
