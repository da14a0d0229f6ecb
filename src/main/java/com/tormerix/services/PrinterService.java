/*
 * Drives one POS printer device for calls from a web page. The constructor opens the first
 * printer, and each setter reads the device's parameter object, changes one field and writes it
 * back. A job's JSON has a "spos" array, which is parsed into PrintItem entries in the static
 * PrintItemStore on a single background thread. The job then clears the device cache, caches text
 * or bitmaps for each entry through PrintModel and starts printing. Device events go through
 * printerEventListener and printerListener to the latest PrintCallback; printActive, bitmapIndex,
 * feedLines and callback are shared by the web methods, the print thread and the device listener.
 */
package com.tormerix.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.pos.sdk.printer.PosPrintStateInfo;
import com.pos.sdk.printer.PosPrinter;
import com.pos.sdk.printer.PosPrinterInfo;
import com.renletro.callback.PrintCallback;
import com.renletro.common.PathConfig;
import com.renletro.common.PrintHelper;
import com.renletro.language.ErrorMessages;
import com.renletro.log.AppLog;
import com.renletro.print.PrintItem;
import com.renletro.print.PrintItemStore;
import com.renletro.util.BitmapSaver;
import com.renletro.util.FontAssets;
import com.renletro.emv.TransactionFlags;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterService extends BaseService {
    private static String serviceName = "AIDLPrinterService";
    /**
     * Cursor into the bitmaps array of the current job. PrintModel advances it once for each image
     * item that takes a bitmap, and print and printNoFeed reset it to 0 after all items are
     * cached.
     */
    private int bitmapIndex = 0;
    /**
     * Extra newlines that print adds after its three fixed ones. It is set only by
     * printBottomFeedLine and is kept for every later job until it is changed.
     */
    private int feedLines = 0;
    private JSONObject printData = null;
    private String feedText = "";
    private PosPrinter printer = null;
    /**
     * Gates the device listener. Each job sets it to 1, and onError lowers it, so later onError
     * events for the same job are logged but not passed to the callback.
     */
    private int printActive = 1;
    private int printerCount = 0;
    /**
     * Width cap applied by getFixedBitmap before rounding down to a multiple of 8.
     */
    private static int maxBitmapWidth = 384;
    private static String bmpSignPath = PathConfig.baseDir + "sign/sign"
            + "/bmp.bmp";

    /**
     * Overwritten by PrintModel for each image item with the path of the bitmap just saved, which
     * is then handed to the device.
     */
    private static String jpgSignPath = PathConfig.baseDir + "sign/sign"
            + "/jpg.bmp";

    /**
     * Only the most recent receiver gets events: beginPrint, print, printNoFeed and
     * refreshCallBack each replace it, so starting a new job redirects any events still due from
     * the previous one.
     */
    private PrintCallback callback = null;
    // Builds one job at a time: the item store and the bitmap cursor are shared.
    private static final ExecutorService printThread = Executors.newSingleThreadExecutor();

    /**
     * Internal three-event contract; printerListener is its only implementation in this class.
     */
    private interface PrintJobListener {
        public void onStart();

        public void onError(int errorCode, String msg);

        public void onFinish();

    }

    private PrintHelper printHelper = null;

    /**
     * Forwards each event to callback when one is set; events that arrive while callback is null
     * are dropped without logging.
     */
    private PrintJobListener printerListener = new PrintJobListener() {

        @Override
        public void onStart() {
            if (callback != null) {
                AppLog.debug(getClass(), "printerListener.onStart");
                callback.onStart();
            }

        }

        @Override
        public void onFinish() {
            if (callback != null) {
                AppLog.debug(getClass(), "printerListener.onFinish");
                callback.onFinish();
            }

        }

        @Override
        public void onError(int errorCode, String msg) {
            if (callback != null) {
                AppLog.debug(getClass(), "printerListener.onError:" + errorCode + ":" + msg);
                callback.onError(errorCode, msg);
            }

        }

    };

    // 底层服务重连后重新打开打印机
    private BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {

        // On the reconnect broadcast the old instance is replaced by a newly opened one, but only
        // when the device still reports a printer. The event listener is installed on the new
        // instance only when the next job or beginPrint calls setOnEventListener.
        @Override
        public void onReceive(Context context, Intent intent) {
            AppLog.error(getClass(), "底层service出现异常，重新初始化打印机实例");
            if (PosPrinter.getNumberOfPrinters() > 0) {
                PosPrinterInfo mInfo = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, mInfo);
                if (mInfo.mPixelX != 0xfffff) {
                    AppLog.debug(getClass(), "获取打印机X轴像素点长度为" + mInfo.mPixelX);
                }
                printer = PosPrinter.open();
            }
        }

    };

    /**
     * Only printer index 0 is queried and opened. When no printer is reported, printer stays null,
     * so the device methods below must not be called on such a device.
     */
    public PrinterService(Context ctx) {
        androidContext = ctx;
        if (printer == null) {
            //检查是否存在打印机
            printerCount = PosPrinter.getNumberOfPrinters();
            if (printerCount > 0) {
                AppLog.debug(this.getClass(), "打印机数量为:" + printerCount);

                //获取打印机信息
                PosPrinterInfo mInfo = new PosPrinterInfo();
                PosPrinter.getPrinterInfo(0, mInfo);
                if (mInfo.mPixelX != 0xfffff) {
                    AppLog.debug(this.getClass(), "获取打印机X轴像素点长度为" + mInfo.mPixelX);
                }
                //打开打印机
                printer = PosPrinter.open(0);
            } else {
                AppLog.error(getClass(), "无打印机！请检查设备！");
            }
        }

        // 广播注册
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.pos.action.RECONNECT_POS_SERVICE");
        // The flag overload exists from API 33 onward, and newer target levels require runtime
        // receivers to declare whether they are exported. This one is exported so the broadcast
        // can come from outside the app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            androidContext.registerReceiver(reconnectReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            androidContext.registerReceiver(reconnectReceiver, filter);
        }

    }

    /**
     * Both paths are made canonical, which resolves ".." and symbolic links, and the target must
     * then lie strictly below the base. For example, with base /system/fonts, "a.ttf" passes,
     * while "../etc/x" becomes /system/etc/x and is rejected. The separator added to the prefix
     * keeps a sibling such as /system/fontsX from matching. An empty name, or one that resolves to
     * the base itself, also fails.
     */
    private static void checkFontInDir(String baseDir, String fontName) throws IOException {
        if (fontName == null || fontName.isEmpty()) {
            throw new IllegalArgumentException("Invalid font name");
        }
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(base, fontName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IllegalArgumentException("Invalid font name: " + fontName);
        }
    }

    /**
     * Read-modify-write of the device parameters. Jobs turn the mode off before caching and turn
     * it back on after a reported error, after a finished or failed print, or when the JSON fails
     * to parse.
     */
    private void setStepByKeyStroke(boolean flag) {
        PosPrinter.Parameters parameters = printer.getParameters();
        int doNext = flag ? 1 : 0;
        parameters.setPrintStepByKeyStroke(doNext);
        printer.setParameters(parameters);
    }

    /**
     * Installed on the device at the start of each job and by beginPrint; until then the printer
     * has no listener from this class.
     */
    PosPrinter.EventListener printerEventListener = new PosPrinter.EventListener() {

        @Override
        public void onCursorChanged(PosPrinter posPrinter, int arg1, int arg2, int arg3, int arg4) {

        }

        @Override
        public void onError(PosPrinter posPrinter, int status, int extra) {
            AppLog.debug(getClass(), "打印onError返回 status = " + status + " extra = " + extra);
            // Device status 1 maps to overheat, 2 to out of paper, and every other value to code
            // -40005.
            if (printActive > 0) {
                switch (status) {
                    case 1:
                        printerListener.onError(-40003, ErrorMessages.getInstance().getMessage("打印机过热", "Printer overheat"));
                        break;
                    case 2:
                        printerListener.onError(-40002, ErrorMessages.getInstance().getMessage("打印机缺纸", "Printer out of paper"));
                        break;
                    default:
                        printerListener.onError(-40005, ErrorMessages.getInstance().getMessage("其他错误", "Other errors"));
                        break;
                }
                AppLog.debug(getClass(), "finishBroadcast---");
                AppLog.debug(getClass(), "unregister");

                // Step mode is restored and printActive lowered, so with printActive at 1 only the
                // first onError of a job reaches the callback.
                setStepByKeyStroke(true);
                printActive--;
            }
        }

        @Override
        public void onInfo(PosPrinter posPrinter, int what, int extra) {
            // The outcome comes from the device's current state, not from what or extra. State 1
            // finishes the job, 4, 5 and 6 map to errors, and these state numbers differ from the
            // status numbers used in onError.
            PosPrintStateInfo stateInfo = new PosPrintStateInfo();
            printer.getPrintStateInfo(stateInfo);
            int status = stateInfo.mState;
            AppLog.debug(getClass(), "打印onInfo返回 status = " + status + " what = " + what + " extra = " + extra);
            if (printActive > 0) {
                switch (status) {
                    case 1:
                        printerListener.onFinish();
                        break;
                    case 5:
                        printerListener.onError(-40003, ErrorMessages.getInstance().getMessage("打印机过热", "Printer overheat"));
                        break;
                    case 4:
                        printerListener.onError(-40002, ErrorMessages.getInstance().getMessage("打印机缺纸", "Printer out of paper"));
                        break;
                    case 6:
                        printerListener.onError(-40005, ErrorMessages.getInstance().getMessage("其他错误", "Other errors"));
                        break;
                    default:
                        // 其他状态不处理
                        return;
                }
                // Reached only for the four handled states; any other state returns before this
                // and leaves step mode unchanged.
                setStepByKeyStroke(true);
            }
        }
    };

    /**
     * 设置字符的行间距
     *
     * @param lineSize
     */
    @JavascriptInterface
    public void setLineSpace(int lineSize) throws Exception {
        // Same read-modify-write pattern as the other setters; a change lasts for later jobs
        // because the parameters are kept on the device.
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setLineSpace(lineSize);
        printer.setParameters(parameters);
    }

    @JavascriptInterface
    public void setParameters(PosPrinter.Parameters parameters) throws Exception {
        // Replaces the whole parameter set, including font, size, alignment and effects, in one
        // call.
        printer.setParameters(parameters);

    }

    /**
     * 设置字体大小
     *
     * @param fontSize
     */

    @JavascriptInterface
    public void setFontSize(int fontSize) throws Exception {
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setFontSize(fontSize);
        printer.setParameters(parameters);
    }

    @JavascriptInterface
    public void setPrintFont(String fontName) throws Exception {
        // The name is checked before any parameter changes, so a rejected name throws and leaves
        // the printer's font as it was.
        checkFontInDir("/system/fonts/", fontName);
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setFontName("/system/fonts/" + fontName);
        printer.setParameters(parameters);
    }

    @JavascriptInterface
    public void setPrintFontByAsserts(String fontName) throws Exception {
        // The name is checked against the fonts directory before the asset is copied there.
        checkFontInDir(PathConfig.fontsDir + "fonts/", fontName);
        FontAssets.copy(androidContext, fontName, PathConfig.fontsDir + "fonts/", fontName);
        PosPrinter.Parameters parameters = printer.getParameters();
        // The device is given PathConfig.fontPrefix plus the name, not the directory the asset was
        // copied into.
        parameters.setFontName(PathConfig.fontPrefix + fontName);
        printer.setParameters(parameters);

    }


    @JavascriptInterface
    public void setPrintGray(int gray) throws Exception {
        PosPrinter.Parameters parameters = printer.getParameters();
        parameters.setPrintGray(gray);
        printer.setParameters(parameters);
    }

    /**
     * 打印语句
     *
     * @param printText
     */
    @JavascriptInterface
    public void printText(String printText) {
        // Prints at once and bypasses the cache, the job thread, printActive and the event
        // listener.
        printer.printText(printText);
    }

    /**
     * 设置打印机走步距离
     *
     * @param step
     */
    @JavascriptInterface
    public void PrintStep(int step) throws Exception {
        // The device's return value is discarded; PrintStepI returns the same call's result.
        printer.setPrintCtrlFeed(step);
    }


    @JavascriptInterface
    public int PrintStepI(int step) throws Exception {
        return printer.setPrintCtrlFeed(step);
    }

    /**
     * 设置打印机走步距离
     *
     * @param step
     * @return
     */
    @JavascriptInterface
    public int PrintStepByBlackTagMax(int step, int blackTag, int mask) {
        return printer.setPrintCtrlFeed(step, blackTag, mask);
    }

    /**
     * 设置打印机走步距离
     *
     * @param step
     * @return
     */
    @JavascriptInterface
    public int PrintStepByBlackTag(int step, int blackTag) {
        return printer.setPrintCtrlFeed(step, blackTag);
    }

    /**
     * 获取字号，字体，对齐方式，字间距的所有参数值
     *
     * @return
     * @throws Exception
     */

    @JavascriptInterface
    public PosPrinter.Parameters getParameters() throws Exception {
        return printer.getParameters();
    }

    @JavascriptInterface
    public void addBitMap(String bitmap) {
        // Adds a bitmap by path straight to the device cache, skipping the width fixing and
        // alignment checks that PrintModel applies.
        printer.addBmpToCurCache(bitmap);
    }

    @JavascriptInterface
    public void addText(String printText) {
        printer.addTextToCurCache(printText);
        // The text is also appended to the verification data, so that a later beginPrint verifies
        // what was cached; cleanCache empties both.
        TransactionFlags.getInstance().verifyInfo.printData += printText;
    }

    @JavascriptInterface
    public void beginPrint(final PrintCallback listner) {
        // Prints whatever addText and addBitMap cached, on the caller's thread rather than the
        // print thread. Unlike print, it does not turn off step mode before printing.
        ServiceManager.getInstence().verifyPrint(TransactionFlags.getInstance().verifyInfo.getVerifyData());
        printActive = 1;
        this.callback = listner;
        printerListener.onStart();
        printer.setOnEventListener(printerEventListener);
        printer.print();
    }

    @JavascriptInterface
    public void cleanCache() {
        printer.cleanCache();
        // Keeps the verification text empty to match the empty device cache.
        TransactionFlags.getInstance().verifyInfo.printData = "";
    }

    @JavascriptInterface
    public Bitmap getFixedBitmap(Bitmap bitmap) {
        AppLog.debug(this.getClass(), "getFixedBitmap");
        int originWidth = bitmap.getWidth();
        int originHeight = bitmap.getHeight();
        AppLog.debug(this.getClass(), "原来width = " + originWidth + " 原来height = " + originHeight);
        // The width is capped at 384, then rounded to a multiple of 8 so the image fills whole
        // bytes per row. For example, 500x100 becomes 384x77, and 100 wide becomes 96.
        int width = Math.min(originWidth, maxBitmapWidth);
        int fix = width % 8;
        if (fix != 0) {
            // For widths of 8 or less the image is enlarged up to 8. For example, 5 wide becomes 8.
            if (width > 8) {
                AppLog.debug(this.getClass(), "宽度大于8 缩放fix = " + fix);
                width = width - fix;
            } else {
                AppLog.error(this.getClass(), "图片宽度小于8，请确认图片是否存在异常");
                fix = 8 - fix;
                AppLog.debug(this.getClass(), "宽度小于8 扩大fix = " + fix);
                width = width + fix;
            }
        }
        // The height keeps the image's aspect ratio and at least one row.
        int height = Math.max(1, Math.round((float) originHeight * width / originWidth));
        AppLog.debug(this.getClass(), "width = " + width);
        AppLog.debug(this.getClass(), "height = " + height);
        // The filter flag asks for bilinear smoothing while scaling; the source bitmap is not
        // changed.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * 1、获取打印json数据
     * 2、解析数据设置打印格式
     * 3、循环设置打印单元，添加文本和图片（POSText、POSFont、POSImg）
     * 4、打印完成开始打印
     *
     * @param printJSON
     * @throws Exception
     */
    @JavascriptInterface
    public void print(final String printJSON, final Bitmap[] bitmaps, final PrintCallback listner) throws Exception {
        // The job is built on the print thread, after the jobs before it, so this method returns
        // before printing starts. Results arrive only through the callback.
        printThread.execute(new Runnable() {
            public void run() {
                // The raw JSON becomes the verification data before the verification call,
                // replacing anything addText collected.
                TransactionFlags.getInstance().verifyInfo.printData = printJSON;

                ServiceManager.getInstence().verifyPrint(TransactionFlags.getInstance().verifyInfo.getVerifyData());

                printActive = 1;
                // Step mode is turned off before any item is cached; it is turned back on by a
                // device event or by the JSON failure path.
                setStepByKeyStroke(false);
                callback = listner;
                try {
                    // Invalid JSON or a missing "spos" array goes to the catch below, which only
                    // logs and restores step mode, so the callback gets no event for that job.
                    printData = new JSONObject(printJSON);
                    // 获取打印列表数据
                    AppLog.debug(getClass(), "-------获取打印单元数据------");
                    JSONArray printList = printData.getJSONArray("spos");
                    for (int i = 0; i < printList.length(); i++) {
                        // 获取打印数据
                        AppLog.debug(getClass(), "获取第" + (i + 1) + "JSON数据");

                        JSONObject obj = (JSONObject) printList.opt(i);

                        PrintItem data = new PrintItem(obj);

                        // Every entry is parsed into the store before the device cache is touched.
                        PrintItemStore.add(data);
                    }

                    AppLog.debug(getClass(), "-------开始打印数据------");
                    // 主动刷新缓存
                    printer.cleanCache();

                    // Installed again for every job so that a printer reopened by the reconnect
                    // receiver also reports events.
                    printer.setOnEventListener(printerEventListener);
                    for (int i = 0; i < PrintItemStore.size(); i++) {
                        AppLog.debug(getClass(), "组织第" + (i + 1) + "条打印数据");
                        PrintItem item = PrintItemStore.get(i);
                        // 设置打印数据
                        PrintModel(item, bitmaps);
                    }
                    // The store is emptied and the cursor reset, so the next job starts with an
                    // empty list and the first bitmap of its own array.
                    PrintItemStore.clear();
                    bitmapIndex = 0;
                    // 打印开始
                    AppLog.debug(getClass(), "-------onStart()------");
                    printerListener.onStart();

                    // 组织进纸条数
                    AppLog.debug(getClass(), "-------组织feedline------");
                    // Three newlines are always added, plus feedLines more; for example, feedLines
                    // 2 gives five newlines after the content.
                    feedText = "\n\n\n";
                    for (int i = 0; i < feedLines; i++) {
                        feedText += "\n";
                    }
                    printer.addTextToCurCache(feedText);

                    AppLog.debug(getClass(), "-------Print()------");
                    // Returns once printing is started; completion or failure reaches the callback
                    // later through printerEventListener.
                    printer.print();
                } catch (JSONException e) {
                    e.printStackTrace();
                    setStepByKeyStroke(true);
                }
            }
        });

    }


    @JavascriptInterface
    public void printNoFeed(final String printJSON, final Bitmap[] bitmaps, final PrintCallback listner) throws Exception {
        // Same flow as print, except that no trailing newlines are added, so feedLines has no
        // effect here.
        printThread.execute(new Runnable() {
            public void run() {
                TransactionFlags.getInstance().verifyInfo.printData = printJSON;

                ServiceManager.getInstence().verifyPrint(TransactionFlags.getInstance().verifyInfo.getVerifyData());

                printActive = 1;
                setStepByKeyStroke(false);
                callback = listner;
                try {
                    printData = new JSONObject(printJSON);
                    // 获取打印列表数据
                    AppLog.debug(getClass(), "-------获取打印单元数据------");
                    JSONArray printList = printData.getJSONArray("spos");
                    for (int i = 0; i < printList.length(); i++) {
                        // 获取打印数据
                        AppLog.debug(getClass(), "获取第" + (i + 1) + "JSON数据");

                        JSONObject obj = (JSONObject) printList.opt(i);

                        PrintItem data = new PrintItem(obj);

                        PrintItemStore.add(data);
                    }

                    AppLog.debug(getClass(), "-------开始打印数据------");
                    // 主动刷新缓存
                    printer.cleanCache();

                    printer.setOnEventListener(printerEventListener);
                    for (int i = 0; i < PrintItemStore.size(); i++) {
                        AppLog.debug(getClass(), "组织第" + (i + 1) + "条打印数据");
                        PrintItem item = PrintItemStore.get(i);
                        // 设置打印数据
                        PrintModel(item, bitmaps);
                    }
                    PrintItemStore.clear();
                    bitmapIndex = 0;
                    // 打印开始
                    AppLog.debug(getClass(), "-------onStart()------");
                    printerListener.onStart();

                    AppLog.debug(getClass(), "-------Print()------");
                    printer.print();
                } catch (JSONException e) {
                    e.printStackTrace();
                    setStepByKeyStroke(true);
                }
            }
        });

    }

    @JavascriptInterface
    public void printBottomFeedLine(int count) throws Exception {
        // No range check: a value of 0 or below makes print's loop run zero times, leaving only
        // the three fixed newlines.
        feedLines = count;

    }

    @JavascriptInterface
    public boolean queryIfHavePaper() {
        // Queries printer index 0 through the static info call rather than the opened instance; it
        // returns true only when mHavePaper is positive.
        PosPrinterInfo mInfo = new PosPrinterInfo();
        PosPrinter.getPrinterInfo(0, mInfo);
        return mInfo.mHavePaper > 0;
    }

    @JavascriptInterface
    public void refreshCallBack(PrintCallback listner) {
        // Swaps the receiver without touching the job, so events still due for the running job go
        // to the new callback.
        this.callback = listner;
    }

    /**
     * The parameters are read once, changed for this item and written back before its content is
     * cached, so each cached piece keeps its own size, effect and alignment. Type 1 is text, type
     * 2 takes the next bitmap from the array, types 3 and 4 cache the file path found in the
     * content, and any other type adds nothing.
     */
    @JavascriptInterface
    public void PrintModel(PrintItem data, Bitmap[] bitmaps) {

        //设置打印参数
        PosPrinter.Parameters paras = printer.getParameters();
        PosPrintStateInfo state = new PosPrintStateInfo();
        // 分类打印数据
        typeSwitch:
        switch (data.getType()) {
            // 打印文本
            case 1:
                AppLog.debug(getClass(), "-------增加文本打印数据------");
                AppLog.debug(getClass(), "-------设置字体大小:" + data.getSize());
                // 设置字号
                paras.setFontSize(data.getSize());
                AppLog.debug(getClass(), "-------增加文本打印数据1------");
                AppLog.debug(getClass(), "加粗 = " + data.isBold());
                AppLog.debug(getClass(), "斜体 = " + data.isItalic());
                // Effect codes as set here: 0 for plain, 1 for bold, 2 for italic, 3 for both.
                if (data.isBold() && data.isItalic()) {
                    AppLog.debug(getClass(), "加粗斜体 ");
                    paras.setFontEffet(3);
                } else if (data.isBold() && !data.isItalic()) {
                    AppLog.debug(getClass(), "加粗");
                    // 设置字体
                    paras.setFontEffet(1);
                } else if (data.isItalic() && !data.isBold()) {
                    AppLog.debug(getClass(), "斜体");
                    // 设置字体
                    paras.setFontEffet(2);
                } else {
                    AppLog.debug(getClass(), "正常");
                    // 设置字体
                    paras.setFontEffet(0);
                }
                // 设置对齐方式
                switch (data.getAlign()) {
                    case 5:
                        paras.setPrintAlign(0);
                        printer.setParameters(paras);
                        printer.addTextToCurCache(data.getContent());
                        AppLog.debug(getClass(), "left");
                        break;
                    case 6:
                        paras.setPrintAlign(1);
                        printer.setParameters(paras);
                        printer.addTextToCurCache(data.getContent());
                        AppLog.debug(getClass(), "center");
                        break;
                    case 7:
                        paras.setPrintAlign(2);
                        printer.setParameters(paras);
                        printer.addTextToCurCache(data.getContent());
                        AppLog.debug(getClass(), "right");
                        break;
                    default:
                        paras.setPrintAlign(0);
                        printer.setParameters(paras);
                        printer.addTextToCurCache(data.getContent());
                        AppLog.debug(getClass(), "left");
                        break;
                }
                break;
            // 打印图片
            case 2:
                AppLog.debug(getClass(), "-------增加JPG图片数据------");
                // A bitmap is taken only while one remains and is non-null; otherwise nothing is
                // cached and the cursor stays put. For example, with two bitmaps and three image
                // items, the third item adds nothing.
                if (bitmaps != null && bitmapIndex < bitmaps.length && bitmaps[bitmapIndex] != null) {
                    // 取出当前图片
                    Bitmap bitmap = bitmaps[bitmapIndex++];
                    // 适配小于8的情况
                    bitmap = this.getFixedBitmap(bitmap);
                    BitmapSaver save = new BitmapSaver();
                    // The cursor has already advanced, so the first image is saved as jpg1.bmp,
                    // the second as jpg2.bmp, and so on.
                    save.save(bitmap, "jpg" + bitmapIndex + ".bmp");
                    // 保存到图片路径
                    jpgSignPath = PathConfig.baseDir + "jpg" + bitmapIndex
                            + ".bmp";
                    int len = bitmap.getWidth();
                    AppLog.debug(getClass(), "路径:" + jpgSignPath + " 宽度为:"
                            + len);
                    // getFixedBitmap already produced a multiple of 8, so this check normally
                    // passes.
                    if (len % 8 == 0) {
                        // 设置对齐方式，未知对齐方式不添加图片
                        switch (data.getAlign()) {
                            case 5:
                                paras.setPrintAlign(0);
                                break;
                            case 6:
                                paras.setPrintAlign(1);
                                break;
                            case 7:
                                paras.setPrintAlign(2);
                                break;
                            default:
                                // An unknown alignment leaves the outer switch through the label,
                                // so unlike text the image is skipped entirely.
                                break typeSwitch;
                        }
                        printer.setParameters(paras);
                        printer.addBmpToCurCache(jpgSignPath);
                    }
                }
                break;
            // 打印一维码
            case 3:
                AppLog.debug(getClass(), "-------增加一维码图片数据------");
                AppLog.debug(getClass(), "路径:" + data.getContent() + " 宽度为:"
                        + data.getSize());
                // The item's size is treated as the image width and must be a multiple of 8; for
                // example, 200 is added and 100 is skipped without any error.
                if (data.getSize() % 8 == 0) {
                    // 设置对齐方式，未知对齐方式不添加图片
                    switch (data.getAlign()) {
                        case 5:
                            paras.setPrintAlign(0);
                            break;
                        case 6:
                            paras.setPrintAlign(1);
                            break;
                        case 7:
                            paras.setPrintAlign(2);
                            break;
                        default:
                            break typeSwitch;
                    }
                    printer.setParameters(paras);

                    printer.addBmpToCurCache(data.getContent());
                }
                break;
            // 打印二维码
            case 4:

                AppLog.debug(getClass(), "-------增加二维码图片数据------");
                AppLog.debug(getClass(), "路径:" + data.getContent() + " 宽度为:"
                        + data.getSize());
                // Same width and alignment rules as the barcode case; the image comes from the
                // path in the item's content.
                if (data.getSize() % 8 == 0) {
                    // 设置对齐方式，未知对齐方式不添加图片
                    switch (data.getAlign()) {
                        case 5:
                            paras.setPrintAlign(0);
                            break;
                        case 6:
                            paras.setPrintAlign(1);
                            break;
                        case 7:
                            paras.setPrintAlign(2);
                            break;
                        default:
                            break typeSwitch;
                    }
                    printer.setParameters(paras);

                    printer.addBmpToCurCache(data.getContent());
                }
                break;
        }
        // Logged for every item, including ones where nothing was added to the cache.
        AppLog.debug(getClass(), "添加数据成功");

    }

}
