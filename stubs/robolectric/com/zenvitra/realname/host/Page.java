// Host that plays the web page: starts the launcher activity, calls the "android" bridge as the page's script would,
// answers as the phone's own apps and its user would, and prints what the app sends back.
package com.zenvitra.realname.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class Page {
    static volatile Page current;
    /** The picture the phone's camera sees (for code scanning). */
    static volatile File cameraFrame;

    /** Every script and page the app sent to the WebView, in order. */
    public final List<String> js = Collections.synchronizedList(new ArrayList<>());
    public final List<String> toasts = new ArrayList<>();
    public final List<String> started = new ArrayList<>();
    public File photo = data("photo", "photo.jpg");
    public File video = data("video", "video.mp4");
    /** false: the user denies permission requests. */
    public boolean grant = !"deny".equals(System.getProperty("permission"));
    /** Bridge methods whose screens and apps the user backs out of. */
    public List<String> cancel = Arrays.asList(System.getProperty("cancel", "").split(","));
    private String callName;
    public Activity activity;
    public ActivityController<? extends Activity> controller;
    public WebView webView;
    private final PrintStream out;
    private Object bridge;
    private boolean cardTapped;
    private volatile String pendingLoad;
    /** Index in js of the first script sent since the last bridge call began. */
    private volatile int callStart;
    /** The first load of the web page fails (no network); the network is back afterwards. */
    private boolean offline;
    static final String BT_MAC = "00:11:22:33:44:55";
    static com.renletro.sim.SimReader btReader;
    private static com.renletro.sim.AuthServerStandIn licenceServer;
    /** Started for result (the launch is also listed among all started activities). */
    private final List<Intent> answered = new ArrayList<>();

    private Page(PrintStream out) {
        this.out = out;
        current = this;
        cameraFrame = data("qr", "qr.png");
    }

    private static File data(String property, String name) {
        return new File(System.getProperty(property, "stubs/data/app/" + name));
    }

    static void record(String script) {
        Page page = current;
        if (page == null) return;
        page.js.add(script);
        if (!script.startsWith("javascript:")) page.pendingLoad = script;
        page.print((script.startsWith("javascript:") ? "app -> page: " : "WebView loads ") + (script.length() > 300 ? script.substring(0, 300) + "...(" + script.length() + ")" : script));
    }

    private void print(String line) {
        if (out != null) out.println(line);
    }

    /** Starts the launcher activity of the manifest; the page then loads (or fails to, when offline). */
    public static Page start(PrintStream out, boolean offline) throws Exception {
        Page page = new Page(out);
        Context app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, back);
        ShadowCamera.addCameraInfo(1, front);
        plugUsbCamera(app);
        plugReaders(app);
        // The phone's camera, video and file-picker apps.
        for (Intent intent : new Intent[] {new Intent(MediaStore.ACTION_IMAGE_CAPTURE), new Intent(MediaStore.ACTION_VIDEO_CAPTURE),
                new Intent(Intent.ACTION_GET_CONTENT)}) {
            android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
            info.activityInfo = new android.content.pm.ActivityInfo();
            info.activityInfo.packageName = "com.android.phoneapps";
            info.activityInfo.name = intent.getAction();
            shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        page.print("launch " + launch.getComponent().getClassName());
        page.attach(page.launch(launch));
        page.offline = offline;
        page.settle(page.activity);
        return page;
    }

    /** Calls a bridge method as the page's script does, e.g. getAndroidPhoto(1); returns its return value. */
    public Object call(String expr) throws Exception {
        String name = expr.contains("(") ? expr.substring(0, expr.indexOf('(')).trim() : expr.trim();
        String inner = expr.contains("(") ? expr.substring(expr.indexOf('(') + 1, expr.lastIndexOf(')')).trim() : "";
        List<String> raw = new ArrayList<>();
        int depth = 0;
        char quote = 0;
        StringBuilder arg = new StringBuilder();
        for (char c : inner.toCharArray()) {
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if (c == '}' || c == ']') {
                depth--;
            } else if (c == ',' && depth == 0) {
                raw.add(arg.toString());
                arg.setLength(0);
                continue;
            }
            arg.append(c);
        }
        if (!inner.isEmpty()) raw.add(arg.toString());
        Method method = null;
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == raw.size() && m.isAnnotationPresent(JavascriptInterface.class)) {
                method = m;
            }
        }
        if (method == null) throw new IllegalArgumentException("no bridge method " + expr);
        Object[] args = new Object[raw.size()];
        Class<?>[] types = method.getParameterTypes();
        for (int i = 0; i < args.length; i++) args[i] = jsValue(raw.get(i).trim(), types[i]);
        print("page -> app: android." + name + Arrays.toString(args));
        callName = name;
        cardTapped = false;
        callStart = js.size();
        Object[] result = new Object[1];
        Throwable[] error = new Throwable[1];
        Method target = method;
        // The WebView runs bridge methods on its own thread.
        Thread bridgeThread = new Thread(() -> {
            try {
                result[0] = target.invoke(bridge, args);
            } catch (Throwable t) {
                error[0] = t;
            }
        }, "JavaBridge");
        bridgeThread.start();
        while (bridgeThread.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            bridgeThread.join(10);
        }
        if (error[0] != null) throw new IllegalStateException(error[0]);
        if (method.getReturnType() != void.class) print("return " + result[0]);
        settle(activity);
        return result[0];
    }

    /** What the user does between the page's calls: turns the phone (the activity is recreated), goes home or back to the app. */
    public void user(String action) throws Exception {
        print("user: " + action);
        callStart = js.size();
        if (action.equals("rotate")) controller.recreate();
        else if (action.equals("home")) controller.pause().stop();
        else controller.restart().resume();
        attach(controller.get());
        settle(activity);
    }

    /** The page's activity, its WebView and the app's bridge object in it. */
    private void attach(Activity shown) {
        activity = shown;
        webView = find(activity.getWindow().getDecorView(), WebView.class);
        bridge = shadowOf(webView).getJavascriptInterface("android");
    }

    /** The argument of the app's last call of the page function fn since the last bridge call, waiting up to 20 s for it; null if none came. */
    public String lastCall(String fn) throws Exception {
        String prefix = "javascript:" + fn + "(";
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (js) {
                for (int j = js.size() - 1; j >= callStart; j--) {
                    String script = js.get(j);
                    if (script.startsWith(prefix)) return script.substring(prefix.length(), script.lastIndexOf(')'));
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /** The WebView's conversion of a script value to a Java parameter. */
    private static Object jsValue(String value, Class<?> type) {
        if (value.equals("null") || value.equals("undefined")) return type.isPrimitive() ? defaultOf(type) : null;
        if (type == boolean.class) return Boolean.parseBoolean(value);
        if (type == int.class) return (int) Double.parseDouble(value);
        if (type == String.class) return value.substring(1, value.length() - 1);
        return null;
    }

    private static Object defaultOf(Class<?> type) {
        return type == boolean.class ? Boolean.FALSE : 0;
    }

    /** Runs the app until it has been quiet for a while, answering what it starts and asks. */
    public void settle(Activity top) throws Exception {
        long quietMs = Long.getLong("quiet", 1500);
        long end = System.currentTimeMillis() + Long.getLong("wait", 60000);
        long lastBusy = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - lastBusy < quietMs) {
            shadowOf(Looper.getMainLooper()).idle();
            if (step(top)) lastBusy = System.currentTimeMillis();
            else idle();
        }
    }

    /** Time passes on the device while the host waits: its clock moves 5 s for each 20 ms, so searches end on their timeouts. */
    private static void idle() throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
    }

    private boolean step(Activity top) throws Exception {
        boolean busy = false;
        while (ShadowToast.shownToastCount() > toasts.size()) {
            String text = ShadowToast.getTextOfLatestToast();
            toasts.add(text);
            print("toast: " + text);
            busy = true;
        }
        if (top == activity && tapCard(top)) busy = true;
        String load = pendingLoad;
        if (top == activity && load != null) {
            pendingLoad = null;
            busy = true;
            if (offline && load.startsWith("http")) {
                offline = false;
                print("page load fails (offline)");
                webView.getWebViewClient().onReceivedError(webView, mainFrame(load), noNetwork());
            } else {
                print("page loaded " + load);
                webView.getWebViewClient().onPageStarted(webView, load, null);
                webView.getWebViewClient().onPageFinished(webView, load);
            }
        }
        ShadowActivity.IntentForResult forResult;
        while ((forResult = shadowOf(top).getNextStartedActivityForResult()) != null) {
            busy = true;
            answered.add(forResult.intent);
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(forResult.intent.getAction())) answerPermissions(top, forResult.intent, forResult.requestCode);
            else answer(top, forResult.intent, forResult.requestCode);
        }
        Intent plain;
        while ((plain = shadowOf(top).getNextStartedActivity()) != null) {
            Intent intent = plain;
            if (answered.removeIf(i -> i.filterEquals(intent))) continue;
            busy = true;
            started.add(describe(plain));
            print("start " + describe(plain));
        }
        return busy;
    }

    /** The permission dialog: the user's answer goes back through the activity's own result path (a request made while
     *  one is open is answered by the activity itself, with nothing). */
    private void answerPermissions(Activity top, Intent request, int requestCode) {
        String[] permissions = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        print("permission request " + requestCode + " " + Arrays.toString(permissions) + (grant ? ": allowed" : ": denied"));
        if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        int[] results = new int[permissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        shadowOf(top).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }

    private static String describe(Intent intent) {
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.toString();
    }

    /** Gives the activity the result the started app (or the app's own screen, used by the user) returns. */
    private void answer(Activity parent, Intent intent, int requestCode) throws Exception {
        started.add(describe(intent));
        print("start " + describe(intent) + " for result " + requestCode);
        String action = intent.getAction() == null ? "" : intent.getAction();
        int code = Activity.RESULT_CANCELED;
        Intent data = null;
        if (cancel.contains(callName)) {
            print("user backs out");
        } else if (intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            Activity child = controller.get();
            settle(child);
            useScreen(child);
            settle(child);
            code = shadowOf(child).getResultCode();
            data = shadowOf(child).getResultIntent();
            controller.pause().stop().destroy();
        } else if (action.equals(MediaStore.ACTION_IMAGE_CAPTURE)) {
            code = write(intent, photo);
        } else if (action.equals(MediaStore.ACTION_VIDEO_CAPTURE)) {
            code = write(intent, video);
            data = new Intent().setData(intent.hasExtra(MediaStore.EXTRA_OUTPUT)
                    ? intent.<Uri>getParcelableExtra(MediaStore.EXTRA_OUTPUT) : Uri.fromFile(video));
        } else if (action.equals(Intent.ACTION_GET_CONTENT)) {
            code = Activity.RESULT_OK;
            String type = intent.getType() == null ? "" : intent.getType();
            data = new Intent().setData(Uri.fromFile(type.startsWith("video") ? video : photo));
        } else if (action.equals(BluetoothAdapter.ACTION_REQUEST_ENABLE)) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
            code = Activity.RESULT_OK;
        }
        print("result " + requestCode + ": " + (code == Activity.RESULT_OK ? "OK" : code == Activity.RESULT_CANCELED ? "CANCELED" : code)
                + (data != null && data.getExtras() != null ? " " + extras(data) : ""));
        shadowOf(parent).callOnActivityResult(requestCode, code, data);
    }

    private static String extras(Intent data) {
        StringBuilder sb = new StringBuilder("{");
        for (String key : data.getExtras().keySet()) sb.append(key).append('=').append(data.getExtras().get(key)).append(' ');
        return sb.append('}').toString();
    }

    /** The camera app writes the file it is given to the output uri. */
    private static int write(Intent intent, File file) throws Exception {
        Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (output == null) return Activity.RESULT_OK;
        try (OutputStream os = RuntimeEnvironment.getApplication().getContentResolver().openOutputStream(output)) {
            os.write(Files.readAllBytes(file.toPath()));
        }
        return Activity.RESULT_OK;
    }

    /** What the user does on the app's own screens: the surface appears, the first list item and then confirm, or the shutter. */
    private void useScreen(Activity child) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = child.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        SurfaceView surface = find(root, SurfaceView.class);
        if (surface != null) {
            SurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
            for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks())) {
                callback.surfaceCreated(holder);
            }
        }
        RecyclerView list = find(root, RecyclerView.class);
        if (list != null && list.getChildCount() > 0) {
            print("user taps the first list item");
            list.getChildAt(0).performClick();
        }
        for (String id : new String[] {"confirm_button", "captureBtn"}) {
            View button = root.findViewById(child.getResources().getIdentifier(id, "id", child.getPackageName()));
            if (button != null) {
                shadowOf(Looper.getMainLooper()).idle();
                print("user taps " + id);
                button.performClick();
            }
        }
    }

    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The ID-card readers the phone has: OTG (USB), a paired Bluetooth reader, its NFC field, and the licence server. */
    private static void plugReaders(Context app) throws Exception {
        if (System.getProperty("model") != null) {
            org.robolectric.shadows.ShadowBuild.setModel(System.getProperty("model"));
            org.robolectric.shadows.ShadowBuild.setManufacturer(System.getProperty("manufacturer", ""));
            com.renletro.sim.SimYifengService.install((android.app.Application) app);
            // the user holds the ID card (if there is one) to the terminal's antenna
            com.cylalix.smartpos.service.v30.VirtualPosService.get().present(com.renletro.sim.SimData.get().idCard != null ? "id" : null);
        }
        com.renletro.sim.SimUsbReader.plugIn(app);
        com.renletro.reader.PrefUtil.putBoolean(app, "usb", true);
        plugBluetoothReader(new com.renletro.sim.SimReader());
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setBondedDevices(new java.util.HashSet<>(Collections.singletonList(bluetooth.getRemoteDevice(BT_MAC))));
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        if (licenceServer == null) {
            licenceServer = new com.renletro.sim.AuthServerStandIn();
        }
        com.renletro.reader.AuthHelper.INSTANCE.serverUrl = licenceServer.getUrl();
    }

    /** The paired Bluetooth reader (sunrise.sim.BluetoothReaderLink) answered by the simulated reader. */
    static void plugBluetoothReader(com.renletro.sim.SimReader reader) throws Exception {
        btReader = reader;
        sunrise.sim.BluetoothReaderLink.plug(BT_MAC, "SR-BT", reader::process);
    }

    /** The user holds the ID card to the phone while it waits for one (with no ID card in the data file, a card that is not one). */
    private boolean tapCard(Activity top) {
        android.nfc.NfcAdapter adapter = android.nfc.NfcAdapter.getDefaultAdapter(top);
        if (adapter == null || !shadowOf(adapter).isInReaderMode() || cardTapped) return false;
        cardTapped = true;
        android.os.Bundle extras = new android.os.Bundle();
        extras.putByteArray("appdata", new byte[4]);
        extras.putByteArray("protinfo", new byte[3]);
        boolean idCard = com.renletro.sim.SimData.get().idCard != null;
        print(idCard ? "user holds the ID card to the phone" : "user holds a card that is not an ID card to the phone");
        shadowOf(adapter).dispatchTagDiscovered(android.nfc.Tag.createMockTag(new byte[] {1, 2, 3, 4},
                new int[] {idCard ? android.nfc.tech.TagTechnology.NFC_B : android.nfc.tech.TagTechnology.NFC_A}, new android.os.Bundle[] {extras}, 0L));
        return true;
    }

    /** A USB video-class camera on the phone's USB port, already permitted. */
    private static void plugUsbCamera(Context app) {
        android.hardware.usb.UsbDevice camera = new android.hardware.usb.UsbDevice.Builder("/dev/bus/usb/001/003", 0x0c45, 0x6366,
                android.hardware.usb.UsbConstants.USB_CLASS_VIDEO, 0, 0, "Host", "USB Camera", "1.00",
                new android.hardware.usb.UsbConfiguration[0], "0001", false, false, false, false, true).build(new android.hardware.usb.IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "0001";
                    }
                });
        shadowOf((android.hardware.usb.UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(camera, true);
    }

    private Activity launch(Intent intent) throws Exception {
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
        return controller.setup().get();
    }

    private static WebResourceRequest mainFrame(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError noNetwork() {
        return new WebResourceError() {
            public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_INTERNET_DISCONNECTED"; }
        };
    }
}
