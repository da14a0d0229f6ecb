/*
 * Runs the terminal API from ITYSmartPosApi.get against VirtualPosService, which records the
 * system calls the API makes. The first test checks the fixed identity values, then writes
 * merchant, batch and custom data and reads each back. The second test covers system files,
 * properties, app install and reboot, log collection and CCID forwarding. It checks side effects
 * by asking VirtualPosService.get() for its recorded calls and by driving its ccid entry point
 * directly.
 */
package com.cylalix.smartpos.tysmartposapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Terminal information, stored configuration and system management through ITYSmartPosApi. */
@RunWith(RobolectricTestRunner.class)
public class PosTerminalTest {
    private ITYSmartPosApi api;

    @Before
    public void setUp() {
        api = ITYSmartPosApi.get(RuntimeEnvironment.getApplication());
        api.setLogLevel(5);
    }

    @Test
    public void terminalInfoAndStoredConfig() {
        assertEquals("TY30A0000001", api.getDeviceSN());
        assertEquals("P30", api.getDevicePN());
        assertEquals("9876543210E00001", api.getDeviceKSN());
        DeviceInfo info = api.getDeviceInfo();
        assertEquals("TIANYU", info.getVendor());
        assertEquals("P30", info.getModel());
        assertFalse(api.isDebugMode());
        assertEquals("1.0.0", api.getDeviceVersion().getPosServiceVersion());
        assertEquals("P30-BOOT-1.0", api.getDeviceVersion().getBootVerion());

        // Update methods return 0 on success, and each getter returns its pair in the order the
        // update took them.
        assertEquals(0, api.updateMerchantAndTerminalNo("123456789012345", "87654321"));
        assertArrayEquals(new String[]{"123456789012345", "87654321"}, api.getMerchantAndTerminalNo());
        assertEquals(0, api.updateBatchAndFlowNo("000012", "000345"));
        assertArrayEquals(new String[]{"000012", "000345"}, api.getBatchAndFlowNo());
        // Custom data is stored under an int slot; reading slot 1 returns an object whose getData
        // gives back the string written.
        assertEquals(0, api.writeCustomData(1, "hello"));
        assertEquals("hello", api.readCustomData(1).getData());
    }

    @Test
    public void systemFilesAndManagement() throws Exception {
        assertTrue(api.saveSysFile("terminal.cfg", "a=1", false));
        // The true flag appends instead of replacing, so the two saves join into a=1;b=2.
        assertTrue(api.saveSysFile("terminal.cfg", ";b=2", true));
        assertEquals("a=1;b=2", api.loadSysFile("terminal.cfg"));
        assertTrue(api.isFileExist("terminal.cfg"));
        // The bare name and the full /data/system/ path both find the file, so relative names are
        // resolved inside that folder.
        assertTrue(api.isFileExist("/data/system/terminal.cfg"));
        assertTrue(api.deleteSysFile("terminal.cfg"));
        assertFalse(api.isFileExist("terminal.cfg"));
        // Names that leave /data/system/ are refused before reaching the service.
        assertNull(api.loadSysFile("../etc/passwd"));

        // No task is visible to the app.
        assertFalse(api.isForeground(RuntimeEnvironment.getApplication().getPackageName()));

        assertTrue(api.setProperties("persist.sys.test", "on"));
        assertEquals("on", api.getProperties("persist.sys.test", ""));

        File apk = File.createTempFile("app", ".apk");
        Files.write(apk.toPath(), new byte[]{1});
        // Install succeeds only for a path that exists; the .missing suffix names a file never
        // created, so installApp returns false.
        assertTrue(api.installApp(apk.getPath()));
        assertFalse(api.installApp(apk.getPath() + ".missing"));
        // The security-chip listener counts the latch down after reboot; await returns false and
        // fails the test if that callback is not made within 5 seconds.
        CountDownLatch chipStarted = new CountDownLatch(1);
        api.setSecurityChipStartedListener(chipStarted::countDown);
        api.reboot();
        assertTrue(chipStarted.await(5, TimeUnit.SECONDS));
        // The service logs each action as a plain command string, such as "install " followed by
        // the path, or "reboot".
        assertTrue(VirtualPosService.get().getSystemCalls().contains("install " + apk.getPath()));
        assertTrue(VirtualPosService.get().getSystemCalls().contains("reboot"));

        // The log service leaves its zip in the log folder.
        VirtualPosService.get().writeFile("/storage/sdcard0/TYLog/allLog_20261212.zip", "PK", false);
        // With false, getLogcat returns the full path of the zip it finds in the log folder.
        assertEquals("/storage/sdcard0/TYLog/allLog_20261212.zip", api.getLogcat(false));

        // A USB host's CCID command reaches the app's listener, whose answer goes back.
        api.setCcidListener((cla, ins, apdu) -> new byte[]{cla, ins, (byte) 0x90, 0x00});
        // The listener echoes CLA and INS and then appends 90 00, so the command 80 10 00 00 must
        // come back as 80 10 90 00.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x10, (byte) 0x90, 0x00},
                VirtualPosService.get().ccid(new byte[]{(byte) 0x80, 0x10, 0x00, 0x00}));
    }
}
