/*
 * Tests RealNameActivity and its helpers outside the page's bridge calls. Page.start launches the
 * app under shadowed web view, camera and USB reader connection, and records URLs and evaluated
 * JavaScript in page.js, along with toasts and started intents. The tests cover the web view's
 * settings, the error page and its reload, status reports when the app goes to the background,
 * downloads, file chooser capture, which links leave the app, permission dialogs, and two
 * utilities for content streams and image compression. setUp resets process-wide state that one
 * test could otherwise leave for the next.
 */
package com.zenvitra.realname;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;

import com.zenvitra.realname.host.FrameCamera;
import com.zenvitra.realname.host.Page;
import com.zenvitra.realname.host.PrintingWebView;
import com.zenvitra.realname.util.FileUtils;
import com.zenvitra.realname.util.ImaZipUtil;
import com.zenvitra.realname.util.RequestPermissionUtil;
import com.zenvitra.realname.webview.AndroidFunction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import androidx.core.content.FileProvider;

import java.io.ByteArrayInputStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Random;

/** The app's start, its page host and what it does outside the bridge calls. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PrintingWebView.class, FrameCamera.class, com.renletro.sim.ShadowUsbReaderConnection.class})
public class RealNameActivityTest {

    @Before
    public void setUp() {
        System.setProperty("quiet", "300");
        // a new process: the page has not loaded yet
        com.zenvitra.realname.webview.WebViewManager.Companion.setWebLoadFinish(false);
        // FileProvider keeps path roots in the static sCache. Clearing it makes each test resolve
        // roots for its own folders.
        ReflectionHelpers.<java.util.Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    @Test
    public void launcherShowsThePageWithTheBridge() throws Exception {
        // With false the page loads normally. The next test passes true to make the load fail.
        Page page = Page.start(null, false);
        assertTrue(page.activity instanceof RealNameActivity);
        assertEquals(Const.INSTANCE.getWebUrl(), page.js.get(0));
        // The bridge is registered under the name "android", which is how the page calls it, as in
        // android.errorReload() on the error page.
        assertTrue(shadowOf(page.webView).getJavascriptInterface("android") instanceof AndroidFunction);
        WebSettings settings = page.webView.getSettings();
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
    }

    @Test
    public void failedLoadShowsErrorPageWhoseButtonReloads() throws Exception {
        Page page = Page.start(null, true);
        // After the failure, the second loaded entry is the bundled error page. Its asset must
        // call android.errorReload(), and that call must load the web URL again as the latest
        // entry.
        assertEquals("file:///android_asset/loadError.html", page.js.get(1));
        assertTrue(new String(Files.readAllBytes(Paths.get("src/main/assets/loadError.html"))).contains("android.errorReload()"));
        page.call("errorReload");
        assertEquals(Const.INSTANCE.getWebUrl(), page.js.get(page.js.size() - 1));
    }

    @Test
    public void pageHearsWhenAppGoesToBackgroundAndBack() throws Exception {
        Page page = Page.start(null, false);
        // lastCall gives what the latest call of the named JS function carried. Pausing and
        // stopping reports false, and restarting and resuming reports true.
        page.controller.pause().stop();
        assertEquals("false", page.lastCall("callJSAPPStatus").trim());
        page.controller.restart().resume();
        assertEquals("true", page.lastCall("callJSAPPStatus").trim());
    }

    @Test
    public void downloadWithoutBrowserGoesToSystemDownloads() throws Exception {
        Page page = Page.start(null, false);
        // With activity checking on, an intent that nothing resolves fails to start. With no
        // browser available, the download must then go through DownloadManager, titled with the
        // file name from the Content-Disposition header.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(page.webView).getDownloadListener().onDownloadStart("https://files.example/get?id=1", "UA",
                "attachment; filename=\"report.pdf\"", "application/pdf", 10);
        DownloadManager manager = (DownloadManager) page.activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        assertEquals("report.pdf", shadowOf(shadowOf(manager).getRequest(0)).getTitle());
    }

    @Test
    public void faceVerificationVideoGoesToThePageFileInput() throws Exception {
        Page page = Page.start(null, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Uri[][] chosen = new Uri[1][];
        ValueCallback<Uri[]> callback = uris -> chosen[0] = uris;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"video/*"}; }
            public boolean isCaptureEnabled() { return true; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public android.content.Intent createIntent() { return null; }
        };
        // This is a capture-enabled video chooser with camera permission granted. Once the
        // activity has settled, the callback must hold exactly the file URI of the host's recorded
        // video.
        assertTrue(shadowOf(page.webView).getWebChromeClient().onShowFileChooser(page.webView, callback, params));
        page.settle(page.activity);
        assertArrayEquals(new Uri[] {Uri.fromFile(page.video)}, chosen[0]);
    }

    @Test
    public void linksToOtherSitesOpenInTheBrowser() throws Exception {
        Page page = Page.start(null, false);
        WebViewClient client = shadowOf(page.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://other.example/x"));
        assertTrue(client.shouldOverrideUrlLoading(page.webView, "https://auth.example/next"));
        // The app overrides both URLs. Only the auth.example one is loaded into the web view, and
        // the other goes to an ACTION-style intent carrying that URL as its data.
        assertEquals("https://auth.example/next", page.js.get(page.js.size() - 1));
        assertFalse(page.js.contains("https://other.example/x"));
        assertEquals("https://other.example/x", shadowOf(page.activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void permissionDialogBelongsToTheActivityThatAsks() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        RequestPermissionUtil.INSTANCE.askForPermission(Robolectric.buildActivity(Activity.class).setup().get());
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        RequestPermissionUtil.INSTANCE.askForPermission(second);
        // The rationale flag makes the helper show a dialog. After two activities ask, the latest
        // dialog's context, unwrapped through its ContextWrapper bases, must be the second
        // activity.
        Context shown = ShadowAlertDialog.getLatestAlertDialog().getContext();
        while (!(shown instanceof Activity)) shown = ((ContextWrapper) shown).getBaseContext();
        assertSame(second, shown);
    }

    @Test
    public void contentStreamIsReadWhole() {
        Uri uri = Uri.parse("content://media.example/video/1");
        // The stream is split into "hel" and "lo", so a single read does not return everything.
        // "aGVsbG8=" is the Base64 of "hello", which proves both parts were read.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(uri,
                new SequenceInputStream(new ByteArrayInputStream("hel".getBytes()), new ByteArrayInputStream("lo".getBytes())));
        assertEquals("aGVsbG8=", FileUtils.INSTANCE.toBase64FromFileUri(RuntimeEnvironment.getApplication(), uri).trim());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoStillTooLargeAtLowestQualityIsKept() {
        // The pixels come from a fixed seed, so every run gets the same noise, which compresses
        // poorly. The image must come back at its full 1500-pixel width.
        int[] noise = new Random(1).ints(1500 * 1500).toArray();
        Bitmap photo = Bitmap.createBitmap(noise, 1500, 1500, Bitmap.Config.ARGB_8888);
        assertEquals(1500, ImaZipUtil.INSTANCE.compressImage(photo).getWidth());
    }

    @Test
    public void deniedPermissionShowsWhyAndOpensSettings() throws Exception {
        Page page = Page.start(null, false);
        // With grant false the host refuses the camera permission. The last toast must carry the
        // expected message, the last intent must open the app's details settings, and no
        // GET_CONTENT picker may start.
        page.grant = false;
        page.call("getAndroidPhoto(2)");
        assertEquals("没有权限无法启动相机", page.toasts.get(page.toasts.size() - 1));
        assertTrue(page.started.get(page.started.size() - 1).contains(Settings.ACTION_APPLICATION_DETAILS_SETTINGS));
        assertFalse(page.started.stream().anyMatch(s -> s.contains("GET_CONTENT")));
    }
}
