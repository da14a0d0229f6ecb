/*
 * Calls each JavaScript bridge method of the page through Page.call, starting from a fresh app per
 * test. Shadows simulate the camera, the reader socket, the USB and serial readers and NFC-B, and
 * SimData supplies the card data. Results are read back from the callJS functions the app
 * evaluates, via page.lastCall, and from toasts, started intents and dialogs. setUp resets the
 * load flag, SimData and the FileProvider cache before starting the page. tearDown destroys the
 * activity and clears CommonUtil so the next test starts anew.
 */
package com.zenvitra.realname.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.cylalix.smartpos.service.v30.VirtualPosService;
import com.renletro.sim.ShadowSerialPortReader;
import com.renletro.sim.ShadowSrSerialPort;
import com.renletro.sim.ShadowUsbReaderConnection;
import com.renletro.sim.SimData;
import com.zenvitra.realname.host.FrameCamera;
import com.zenvitra.realname.host.Page;
import com.zenvitra.realname.host.PrintingWebView;
import com.zenvitra.realname.host.ReaderSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.file.Files;

import sunrise.api.CommonUtil;
import sunrise.sim.ShadowSimNfcB;

/** Each bridge method of the page, from the app's start, with the phone's apps and devices simulated by the host. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintingWebView.class, FrameCamera.class, ReaderSocket.class, ShadowUsbReaderConnection.class, ShadowSimNfcB.class,
        ShadowSerialPortReader.class, ShadowSrSerialPort.class},
        instrumentedPackages = {"com.garsavan.uartlib", "com.renletro.reader.serialport"})
public class AndroidFunctionTest {
    // The JSON fragment of the simulated card holder's name, matched as a substring of card
    // results.
    private static final String NAME = "\"name\":\"张测试\"";
    private Page page;

    @Before
    public void setUp() throws Exception {
        System.setProperty("quiet", "300");
        // a new process: the page has not loaded yet
        com.zenvitra.realname.webview.WebViewManager.Companion.setWebLoadFinish(false);
        SimData.reset();
        // FileProvider keeps the roots of the first test's folders
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        page = Page.start(null, false);
    }

    @After
    public void tearDown() {
        page.controller.pause().stop().destroy();
        CommonUtil.clear();
    }

    private String base64(File file) throws Exception {
        // Base64.DEFAULT wraps lines and ends with a newline. The page's strings are compared
        // against this same encoding.
        return Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.DEFAULT);
    }

    @Test
    public void cameraPhotoReachesPageScaledAndCompressed() throws Exception {
        page.call("getAndroidCamera");
        JSONObject image = new JSONObject(page.lastCall("callJSImages"));
        assertTrue(image.getInt("imageSize") > 0);
        assertTrue(image.getString("imageBase64").length() > 100);
        // Exactly one IMAGE_CAPTURE intent may start for one photo.
        assertEquals(1, page.started.stream().filter(s -> s.contains("IMAGE_CAPTURE")).count());
    }

    @Test
    public void idCardPhotoTellsTheSide() throws Exception {
        page.call("takeIDCardPhoto(false)");
        assertEquals(0, new JSONObject(page.lastCall("callJSImages")).getInt("face"));
    }

    @Test
    public void recordedVideoReachesPage() throws Exception {
        page.call("getAndroidVideo");
        assertEquals(base64(page.video), new JSONObject(page.lastCall("callJSVideos")).getString("file"));
    }

    @Test
    public void pickedPhotoAndVideoReachPage() throws Exception {
        page.call("getAndroidPhoto(1)");
        JSONObject image = new JSONObject(page.lastCall("callJSImages"));
        assertEquals(base64(page.photo), image.getString("imageBase64"));
        // imageSize is the length of the Base64 string, not the size of the file in bytes.
        assertEquals(image.getString("imageBase64").length(), image.getInt("imageSize"));
        // Argument 2 selects video, and the path reported must end in video.mp4.
        page.call("getAndroidPhoto(2)");
        JSONObject video = new JSONObject(page.lastCall("callJSVideos"));
        assertEquals(base64(page.video), video.getString("file"));
        assertTrue(video.getString("path").endsWith("video.mp4"));
    }

    @Test
    public void scannedCodeReachesPage() throws Exception {
        page.call("getAndroidCodeScan(true,0)");
        // lastCall returns the argument as written, here a quoted JSON string.
        assertEquals("\"RN-ORDER-20261212-0001\"", page.lastCall("callJSCodeScan"));
    }

    @Test
    public void bluetoothReadAfterPickingTheReader() throws Exception {
        page.call("getAndroidBluetooth");
        JSONObject card = new JSONObject(page.lastCall("callJSBluetooth"));
        assertEquals("110101199001011237", card.getString("idNum"));
        assertEquals("1990-01-01", card.getString("birthday"));
    }

    @Test
    public void connectOnlyReportsStatusThenReadReconnects() throws Exception {
        page.call("getAndroidDeviceStatus");
        // Status starts as 'false'. Choosing a device reports 'true' without reading any card, and
        // only the later read delivers the holder's name.
        assertEquals("'false'", page.lastCall("callJSDeviceStatus").trim());
        page.call("choiceBluetoothDevice");
        assertEquals("'true'", page.lastCall("callJSDeviceStatus").trim());
        assertEquals(null, page.js.stream().filter(s -> s.contains("callJSBluetooth")).findAny().orElse(null));
        page.call("getAndroidBluetooth");
        assertTrue(page.lastCall("callJSBluetooth").contains(NAME));
    }

    @Test
    public void readAfterCancelledDeviceChoiceReadsTheCard() throws Exception {
        // page.cancel lists calls whose device choice the host cancels. A read after a cancelled
        // choice must still return the card.
        page.cancel = java.util.Collections.singletonList("choiceBluetoothDevice");
        page.call("choiceBluetoothDevice");
        page.call("getAndroidBluetooth");
        assertTrue(page.lastCall("callJSBluetooth").contains(NAME));
    }

    @Test
    public void otgReadGivesCardAndClosesTheReader() throws Exception {
        page.call("readIDCardByOTG");
        assertTrue(page.lastCall("callJSBluetooth").contains(NAME));
        // After an OTG read, the status is 'false' again because the reader is closed.
        page.call("getAndroidDeviceStatus");
        assertEquals("'false'", page.lastCall("callJSDeviceStatus").trim());
    }

    @Test
    public void phoneNfcReadEndsInLicenceRefusal() throws Exception {
        page.call("readIDCardNFC");
        assertEquals(6, new JSONObject(page.lastCall("callJSErrorInfo")).getInt("errorCode"));
    }

    @Test
    public void cardThatIsNotAnIdCardIsRefused() throws Exception {
        File data = File.createTempFile("no-id-card", ".json");
        Files.write(data.toPath(), "{\"reader\":{}}".getBytes());
        // The property points SimData at a reader with no card data, and reset reloads it. The
        // finally block restores the default data for later tests. A refusal toast is expected,
        // with the progress dialog closed.
        System.setProperty("renletro.sim.data", data.getPath());
        SimData.reset();
        try {
            page.call("readIDCardNFC");
            assertEquals("未识别到身份证，请重新贴卡", page.toasts.get(page.toasts.size() - 1));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            System.clearProperty("renletro.sim.data");
            SimData.reset();
        }
    }

    @Test
    public void posTerminalReadSearchesItsCardAndEndsInLicenceRefusal() throws Exception {
        // This model and manufacturer send the read through the POS service. Presenting "id" puts
        // the card there, and "rf" is presented again afterwards.
        ShadowBuild.setModel("P30");
        ShadowBuild.setManufacturer("TIANYU");
        VirtualPosService.get().present("id");
        try {
            page.call("readIDCardNFC");
            assertEquals(6, new JSONObject(page.lastCall("callJSErrorInfo")).getInt("errorCode"));
        } finally {
            VirtualPosService.get().present("rf");
        }
    }

    @Test
    public void savedFileKeepsOnlyItsNameAndDecodedContent() throws Exception {
        // Only the last name segment is kept, so "../x/b.txt" lands as b.txt directly in the app's
        // Downloads folder, holding the decoded "hello".
        page.call("saveFile('data:text/plain;base64,aGVsbG8=','../x/b.txt')");
        File file = new File(page.activity.getExternalFilesDir(android.os.Environment.DIRECTORY_DOWNLOADS), "b.txt");
        assertEquals("hello", new String(Files.readAllBytes(file.toPath())));
    }

    @Test
    public void uvcCameraListAndPhotoOfTheChosenCamera() throws Exception {
        JSONArray cameras = new JSONArray((String) page.call("getUvcCameraList"));
        assertEquals("USB Camera", cameras.getJSONObject(0).getString("productName"));
        // The first camera's JSON from the list is passed back as it is. The photo must arrive
        // through callJSUvcCameras as type "image".
        page.call("openTargetUvcCamera('" + cameras.getJSONObject(0) + "')");
        JSONObject photo = new JSONObject(page.lastCall("callJSUvcCameras"));
        assertEquals("image", photo.getString("type"));
        assertTrue(photo.getString("file").length() > 100);
    }

    @Test
    public void cameraCountAndModel() throws Exception {
        assertEquals(2, page.call("getCameraNumbers"));
        // getCameraNumbers must return 2, and geOtgReadType must return the device model.
        assertEquals(android.os.Build.MODEL, page.call("geOtgReadType"));
    }
}
