/*
 * Exposes terminal-level operations such as app install and uninstall, system properties, version
 * and serial queries, status bar, GPS, APN, clock and raw chip transmission, through one shared
 * instance. Chip commands go to DeviceApi and Android or system operations go to TerminalApi.
 * Every system file read, write, delete and existence check first passes through resolveSysFile,
 * which confines names to /data/system/. Log export is started and stopped through a service and a
 * broadcast addressed to the settings package, and the stop path then searches the log folder for
 * the produced zip.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInfo;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceVersion;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.VersionInfoController;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class PosTerminalHelper {
    private final String TAG = getClass().getSimpleName();

    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    private static PosTerminalHelper mPosTerminalHelper;

    private PosTerminalHelper(DeviceApi mDeviceApi, TerminalApi mTerminalApi) {
        this.mDeviceApi = mDeviceApi;
        this.mTerminalApi = mTerminalApi;
    }

    /**
     * The first call fixes the DeviceApi and TerminalApi for all later callers; arguments passed
     * on later calls are ignored.
     */
    public static PosTerminalHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi) {
        if (mPosTerminalHelper == null) {
            synchronized (PosTerminalHelper.class) {
                if (mPosTerminalHelper == null)
                    mPosTerminalHelper = new PosTerminalHelper(deviceApi, terminalApi);
            }
        }
        return mPosTerminalHelper;
    }

    public String appInstall(String filePath) {
        return mTerminalApi.installApp(filePath);
    }

    public String appUninstall(String packageName) {
        return mTerminalApi.appUninstall(packageName);
    }

    /**
     * 退出输入指令
     */
    public void cancel() {
        mDeviceApi.cancel();
    }

    /**
     * The package that receives the log export service intent and the stop broadcast in getLogcat.
     */
    public static final String PACKAGE_TY_SETTINGS = "com.cylalix.smartpos.tysettings";

    /**
     * 系统文件目录
     */
    public static final String SYS_FILE_PATH = "/data/system/";

    /**
     * Log文件导出列表
     */
    public static final String LOG_PATH = "/storage/sdcard0/TYLog";

    /**
     * 导出log的广播
     */
    public static final String LOG_SWITCH_ACTION = "com.cylalix.smartpos.applogservice.LOG_SERVICE";

    /**
     * 停止导出log的广播
     */
    public static final String APP_STOP_ACTION = "com.cylalix.smartpos.applogservice.APP_STOP";

    /**
     * 删除文件
     *
     * @param fileName
     */
    public boolean deleteSysFile(String fileName) {
        // The name is rewritten to an absolute path inside /data/system/. A null result means the
        // name was rejected, and the delete is not attempted.
        fileName = resolveSysFile(fileName);
        if (fileName == null) {
            return false;
        }
        return mTerminalApi.deleteSystemFile(fileName);
    }

    /**
     * Accepts a bare name or one already prefixed with /data/system/, and returns the prefixed
     * path only if its canonical form stays strictly inside the canonical base. For example,
     * "cfg.txt" becomes "/data/system/cfg.txt"; "../etc/hosts" resolves outside the base and gives
     * null; "" resolves to the base itself, which lacks the trailing separator, and also gives
     * null. A null input or an IOException during canonicalization also gives null.
     */
    private static String resolveSysFile(String fileName) {
        if (fileName == null) {
            return null;
        }
        if (fileName.startsWith(SYS_FILE_PATH)) {
            fileName = fileName.substring(SYS_FILE_PATH.length());
        }
        try {
            File base = new File(SYS_FILE_PATH).getCanonicalFile();
            File target = new File(base, fileName).getCanonicalFile();
            if (target.getPath().startsWith(base.getPath() + File.separator)) {
                // The prefixed original name is returned, not the canonical path, so it relies on
                // the check above having ruled out an escape from the directory.
                return SYS_FILE_PATH + fileName;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 锁定/关闭状态栏
     *
     * @param params
     *            是否锁定状态栏
     *
     */
    public void disableStatusBar(int[] params) {
        mTerminalApi.disableStatusBar(params);
    }

    /**
     * 获取批次号和流水号
     *
     * @return
     *          状态码及批次号和流水号
     */
    public CommandResponseData getBatchAndFlowNo() {
        return mDeviceApi.getBatchAndFlowNum();
    }

    /**
     * 获取设备相关信息
     */
    public DeviceInfo getDeviceInfo() {
        DeviceInfo info = new DeviceInfo();
        // A missing property yields an empty string rather than null for the vendor or model.
        info.setVendor(mTerminalApi.getProperties("ro.product.manufacturer",""));
        info.setModel(mTerminalApi.getProperties("ro.product.model",""));
        return info;
    }

    /**
     * 获取设备SN
     *
     * @return
     *          设备序列号
     */
    public String getDeviceKSN() {
        return mDeviceApi.getUnionDefinedTerminalSN();

    }

    /**
     * 获取终端PN
     *
     * @return
     *          设备类型
     */
    public String getDevicePN(){
        return mDeviceApi.getDevicePN();
    }

    /**
     * 获取终端SN
     *
     * @return
     *          设备序列号
     */
    public String getDeviceSN() {
        return mDeviceApi.getDeviceSN();
    }

    /**
     * 获取设备版本
     *
     * @return
     *          获取当前设备版本
     */
    public DeviceVersion getDeviceVersion() {
        // A new controller is created on each call, so every field is read fresh from the device
        // and the system.
        VersionInfoController versionInfoController = new VersionInfoController(mDeviceApi, mTerminalApi);
        DeviceVersion version = new DeviceVersion();
        version.setAndroidVersion(Build.VERSION.RELEASE);
        version.setBootVerion(versionInfoController.getBootVersion());
        version.setCustomVersion(versionInfoController.getInner_Ver());
        version.setPosServiceVersion(versionInfoController.getPosServiceVersion());
        version.setSoftVersion(versionInfoController.getSoftVersion());
        version.setSubVersion(versionInfoController.getSubVersion());
        version.setParamsInfo(versionInfoController.getParamsInfo());
        return version;
    }

    /**
     * 导出Log日志
     *
     * @param context
     *          Context
     */
    public String getLogcat(Context context, boolean isExport) {
        // Exporting only starts the log service and returns the folder path at once. Stopping
        // sends the broadcast, waits one second so the stop can take effect before the folder is
        // listed, and returns the first entry named allLog*.zip as a full path. If no such entry
        // is found, it returns the folder path.
        String logPath = LOG_PATH;
        if (isExport) {//导出应用和系统的所有log
            Intent intent = new Intent();
            intent.setPackage(PACKAGE_TY_SETTINGS);
            intent.setAction(LOG_SWITCH_ACTION);
            context.startService(intent);
            logPath = LOG_PATH;
        } else {//关闭导出,并返回log文件的路径
            Intent intent = new Intent();
            intent.setPackage(PACKAGE_TY_SETTINGS);
            intent.setAction(APP_STOP_ACTION);
            context.sendBroadcast(intent);
            SystemClock.sleep(1000);
            String[] fileNameList = mTerminalApi.querySystemFile(LOG_PATH);
            for (String fileName : fileNameList) {
                if (fileName.startsWith("allLog") && fileName.endsWith(".zip")) {
                    logPath = new StringBuilder().append(LOG_PATH).append("/").append(fileName)
                            .toString();
                    return logPath;
                }
            }
        }
        return logPath;
    }

    /**
     * 根据报文获取商户号和终端号
     *
     * @return
     *          商户号和终端号
     */
    public CommandResponseData getMerchantAndTerminalNo() {
        return mDeviceApi.getMerchantAndTerminalNo();
    }

    /**
     * 获取属性值
     *
     * @param property
     *            源属性名
     * @param defaultValue
     *            默认值
     * @return 目标
     */
    public String getProperties(String property, String defaultValue) {
        return mTerminalApi.getProperties(property, defaultValue);
    }

    /**
     * 获取当前包是否是Debug版本
     *
     * @return true：debug版本，false：不是debug版本
     */
    public boolean isDebugMode() {
        VersionInfoController versionInfoController = new VersionInfoController(mDeviceApi, mTerminalApi);
        String innerVersion = versionInfoController.getInner_Ver();
        // The build is treated as debug only when the inner version string contains "userdebug";
        // any other string gives false.
        if(innerVersion.contains("userdebug")){
            return  true;
        }
        return false;
    }

    /**
     * 判断文件是否存在
     *
     * @param path
     *          文件的路径
     * @return
     *          是否存在该文件
     */
    public boolean isFileExist(String path) {
        // Names outside /data/system/ are rejected by resolveSysFile and are reported as not
        // existing.
        path = resolveSysFile(path);
        if (path == null) {
            return false;
        }
        return mTerminalApi.isFileExist(path);
    }

    /**
     * 当前应用是否在前台可见
     *
     * @param context
     *            Context
     * @return
     *          是否前台可见
     */
    public boolean isForeground(Context context, String packageName) {
        boolean isForeground = false;
        if (null == context || null == packageName) {
            return isForeground;
        }
        final ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the top running task is checked, so the result is true only when its top activity
        // belongs to exactly the given package. A null context or package name gives false without
        // querying the system.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (null != tasks && !tasks.isEmpty()) {
            String packName = tasks.get(0).topActivity.getPackageName();
            isForeground = packageName.equals(packName);
        }
        return isForeground;
    }

    /**
     * 加载系统文件
     *
     * @param fileName
     *            文件名
     * @return
     *          文件内容
     */
    public String loadSysFile(String fileName) {
        // A rejected name returns null, the same value a caller may get for an unreadable file.
        fileName = resolveSysFile(fileName);
        if (fileName == null) {
            return null;
        }
        return mTerminalApi.loadSystemFile(fileName);
    }

    /**
     * 读自定义数据
     *
     * @param mParam
     *            参数下标
     * @return 命令返回数据
     */
    public CommandResponseData readCustomData(int mParam) {
        return mDeviceApi.readCustomData(mParam);
    }

    /**
     *  重启
     */
    public void reboot(){
        mTerminalApi.reboot();
    }

    /**
     *  恢复出厂
     */
    public void recovery(){
        mTerminalApi.recovery();
    }

    /**
     * 保存文件
     *
     * @param fileName
     *            文件名
     * @param content
     *            文件内容
     * @return 是否成功
     */
    public boolean saveSysFile(String fileName, String content ,boolean append) {
        fileName = resolveSysFile(fileName);
        if (fileName == null) {
            return false;
        }
        // When append is false, the two-argument overload is used instead of passing false
        // through.
        return append ? mTerminalApi.saveSystemFile(fileName, content ,append) :
                mTerminalApi.saveSystemFile(fileName, content) ;
    }

    /**
     * 设置APN
     *
     * @param context
     *          Context
     * @param name
     *          网络名称
     * @param apn
     *          apn
     * @param user
     *          user
     * @param password
     *          password
     * @return
     *          是否成功
     */
    public boolean setAPN(Context context, String name, String apn, String user, String password){
        return mTerminalApi.setAPN(context,name,apn,user,password);
    }

    /**
     * 设置Ccid监听
     *
     * @param tyCCID
     *          ccid监听
     */
    public void setCcidListener(TYCcidListener tyCCID){
        mTerminalApi.setCcidListener(tyCCID);
    }

    /**
     * 设置默认launcher
     *
     * @param homePackage
     *          包名
     * @param homeClass
     *          类名
     * @return
     *          是否成功
     */
    public boolean setLauncherApp(String homePackage, String homeClass) {
        // Two persistent properties hold the default home package and class. The return is true
        // whatever setProperties reports for either write.
        setProperties("persist.sys.default.home", homePackage);
        setProperties("persist.sys.default.homeClass", homeClass);
        return true;
    }

    /**
     * 设置属性
     *
     * @param property
     *          源属性
     * @param value
     *          目标
     * @return
     *          是否成功
     */
    public boolean setProperties(String property, String value) {
        return mTerminalApi.setProperties(property, value);
    }

    /**
     * 设置安全芯片监听
     *
     * @param mTYSecurityChipStartedListener
     *          芯片监听
     */
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener mTYSecurityChipStartedListener) {
        mTerminalApi.setSecurityChipStartedListener(mTYSecurityChipStartedListener);
    }

    /**
     * 设置系统时间
     *
     * @param dateTime
     *            日期时间
     * @return 是否成功
     */
    public boolean setSystemClock(String dateTime) {
        return mTerminalApi.setSystemClock(dateTime);
    }

    /**
     * 设置包是否可用
     *
     * @param pkg
     *          源包名
     * @param enable
     *          是否开启
     * @return
     *          boolean
     */
    public boolean switchAppEnable(String pkg, boolean enable) {
        return mTerminalApi.switchAppEnable(pkg, enable);
    }

    /**
     * 开始/停止 GPS
     *
     * @param start
     *            true，开;false停
     * @return true 成功;false失败
     */
    public boolean switchGPS(boolean start) {
        return mTerminalApi.switchGPS(start);
    }

    /**
     * 基带传输
     *
     * @param data
     *            需要传输的数据
     * @return 命令返回数组
     */
    public byte[] transceive(byte[] data) {
        return mDeviceApi.transceive(data);
    }

    /**
     * 基带传输
     *
     * @param data
     *            传输数据
     * @return 命令返回数据
     */
    public CommandResponseData transmit(byte[] data) {
        return mDeviceApi.transmit(data);
    }

    /**
     *  更新批次号和流水号
     *
     * @param batchNo
     *            批次号
     * @param serialNo
     *            流水号
     * @return 命令返回数据
     */
    public CommandResponseData updateBatchAndFlowNo(String batchNo, String serialNo) {
        return mDeviceApi.updateBatchAndFlowNo(batchNo, serialNo);
    }

    /**
     * 更新商户号和终端号
     *
     * @return 命令返回数据
     */
    public CommandResponseData updateMerchantAndTerminalNo(String merchantNo,String terminalNo) {
        return mDeviceApi.updateMerchantAndTerminalNo(merchantNo, terminalNo);
    }

    /**
     * 写自定义数据
     *
     * @param mParam
     *            参数下标
     * @param mValueHex
     *            写入数据的值Hex
     * @return 命令返回数据
     */
    public CommandResponseData writeCustomData(int mParam, String mValueHex) {
        return mDeviceApi.writeCustomData(mParam, mValueHex);
    }

}
