/*
 * Tests UpgradeHelper, obtained through getInstance with the application and the device API of a
 * new BasePos. The OS path hands a zip on disk to the update service that
 * UpgradeServiceStandIn.install registers, which records each path it gets. The firmware path
 * reads a file whose text carries PN and VER fields and reports the mismatch to the listener.
 * Firmware errors arrive asynchronously, so onError completes a future that the test waits on for
 * up to 10 seconds.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cylalix.smartpos.tysmartposapi.ITYSmartPosApi;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeConstant;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysystemupdate.UpgradeServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** OS upgrade through the system-update service and the firmware upgrade's checks. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeHelperTest {

    /**
     * The log level is set before getInstance, and the helper is fetched again at each use, so the
     * second OS upgrade goes through getInstance once more.
     */
    private UpgradeHelper helper() {
        Application app = RuntimeEnvironment.getApplication();
        ITYSmartPosApi.get(app).setLogLevel(5);
        return UpgradeHelper.getInstance(app, new BasePos().getDeviceApi());
    }

    @Test
    public void osUpgradeReachesTheUpdateService() throws Exception {
        UpgradeServiceStandIn service = UpgradeServiceStandIn.install();
        File zip = File.createTempFile("update", ".zip");
        Files.write(zip.toPath(), new byte[]{0x50, 0x4B});
        assertTrue(helper().upgradeAndroidOS(zip.getPath()));
        // Robolectric delivers service binding callbacks on the main looper, so the looper is
        // idled before reading what the service recorded.
        ShadowLooper.idleMainLooper();
        assertEquals(zip.getPath(), service.upgrades.get(0));
        // Handed over, the service is let go, so the next upgrade binds it anew.
        assertTrue(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // A path that does not exist makes upgradeAndroidOS return false.
        assertFalse(helper().upgradeAndroidOS(zip.getPath() + ".missing"));
    }

    @Test
    public void firmwareForAnotherDeviceIsRefused() throws Exception {
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), "PN=V30;VER=0102".getBytes());
        CompletableFuture<String> error = new CompletableFuture<>();
        // The second argument is null. Only onError records anything, so if the refusal never
        // comes, get times out with an exception.
        helper().upgradeFirmware(firmware.getPath(), null, new FirmwareUpgradeListener() {
            @Override
            public void onProgress(byte type, int percent) {
            }

            @Override
            public void onStart(byte type) {
            }

            @Override
            public void onMainAppNewest() {
            }

            @Override
            public void onChildAppNewest() {
            }

            @Override
            public void onUpdateChildAppSuccess(String version) {
            }

            @Override
            public void onUpdateMainAppSuccess(String version) {
            }

            @Override
            public void onError(String errcode, String errmsg) {
                error.complete(errcode);
            }
        });
        // The terminal's PN (P30) is not in the file.
        assertEquals(FirmwareUpgradeConstant.DATA_ERROR, error.get(10, TimeUnit.SECONDS));
    }
}
