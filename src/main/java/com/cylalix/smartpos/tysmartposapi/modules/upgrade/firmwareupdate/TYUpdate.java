/*
 * Upgrades a device's main application and optional child application over DeviceApi.transceive,
 * reporting start, success and errors through a FirmwareUpgradeListener. init reads both files on
 * a background thread and checks the main file through AppCtl.comparePN. If that check passes, it
 * updates the main app when the version comparison asks for it, and then the child app when a
 * child file was read. Each update runs AppCtl steps in a fixed order (Experimental, clearAPP,
 * deviceDownload, backup-area download), stops at the first step that returns false, then polls
 * the device for the new version until it appears or a timeout passes. The static
 * isSecurityChipStart flag is shared across instances; the main-app wait ends early only when it
 * becomes true.
 */
package com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.cylalix.smartpos.tysmartposapi.R;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeConstant;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class TYUpdate {
    private final String TAG = TYUpdate.class.getSimpleName();
    FirmwareUpgradeListener upgradeListener;
    Context ctx;
    AppCtl mainAppCtl;
    DeviceApi mDeviceApi;
    /**
     * Static and public: every instance sees one flag, which updateMainApp polls and which is
     * reset before each main update.
     */
    public static boolean isSecurityChipStart = false;

    public TYUpdate(FirmwareUpgradeListener upgradeListener, Context context, DeviceApi deviceApi) {
        // A no-op listener stands in for null, so the rest of the class calls upgradeListener
        // without checks.
        if (upgradeListener == null) {
            this.upgradeListener = new FirmwareUpgradeListener() {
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

                }
            };
        } else
            this.upgradeListener = upgradeListener;
        ctx = context;
        // AppCtl gets the resolved listener, so it also never receives null.
        mainAppCtl = new AppCtl(this.upgradeListener, ctx);
        mDeviceApi = deviceApi;
    }

    /**
     * Returns at once; all work and every listener callback happen on the new thread.
     */
    public void init(final String firmwareName, final String childAppName) {
        new Thread() {
            @Override
            public void run() {
                super.run();

                try {
                    // An empty path or a file that does not exist is reported as NO_UPGRADE_FILE
                    // before any device traffic.
                    if (TextUtils.isEmpty(firmwareName) || !new File(firmwareName).exists()) {
                        TYLog.e("upgradeFirmware", "firmware update file not exist!");
                        upgradeListener.onError(FirmwareUpgradeConstant.NO_UPGRADE_FILE, ctx.getResources().getString(R.string.smartpos_error22));
                        return;
                    }
                    final byte[] mainApp = getFileStream(firmwareName);
                    // Null when the child path cannot be read, because getFileStream catches the
                    // failure; the child step is then skipped.
                    byte[] childApp = getFileStream(childAppName);
                    // When the part-number check fails, nothing further runs and no callback is
                    // made.
                    if (comparePn(mainApp)) {

                        boolean needUpdateMainApp = isNeedUpdateMainApp();

                        if (needUpdateMainApp) {
                            // Reset before downloading so a true left by an earlier run cannot end
                            // the wait in updateMainApp at once.
                            isSecurityChipStart = false;
                            upgradeListener.onStart((byte) 0);
                            updateMainApp();
                        }

                        // Runs whether or not the main app was updated in this pass.
                        if (childApp != null)
                            updateChildAppIfNeeded(childApp);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception on this thread is reported with the NO_UPGRADE_FILE code.
                    upgradeListener.onError(FirmwareUpgradeConstant.NO_UPGRADE_FILE, ctx.getResources().getString(R.string.smartpos_error22));
                }
            }
        }.start();
    }

    private void updateChildAppIfNeeded(byte[] file) {
        Boolean isChild = selectChildApp(file);
        // Null covers a file that is too short and unknown or missing responses; it is reported as
        // DATA_ERROR.
        if (isChild == null){
            Log.e(TAG, "选择子应用时无返回或返回不是6A86、9000");
            upgradeListener.onError(FirmwareUpgradeConstant.DATA_ERROR, "data error");
        }
        else if (!isChild || childAppNeedUpdate()) {
            upgradeListener.onStart((byte) 1);
            updateChildApp(file);
        }
    }

    private void updateChildApp(byte[] data) {
        //清除子AID，下载文件
        Log.e(TAG, "");
        // Each step returning false ends the update here with no callback from this method.
        if (!mainAppCtl.Experimental((byte) 1, mDeviceApi))
            return;
        if (!mainAppCtl.clearAPP((byte) 1, mDeviceApi))
            return;
        if (!mainAppCtl.deviceDownload((byte) 1, mDeviceApi))
            return;
        if (!mainAppCtl.downloadChildBackupArea(mDeviceApi))
            return;
        // Retries with no pause for up to 8000 ms until the child app is selected and AppCtl
        // accepts its freshly read version.
        long start = SystemClock.elapsedRealtime();
        Boolean isChild;
        while (true) {
            long current = SystemClock.elapsedRealtime();
            isChild = selectChildApp(data);
            if ((Boolean.TRUE.equals(isChild) && mainAppCtl.updateAppSucc(getChildDeviceVer(), false)) || (current - start) > 8000)
                break;
        }
        // Decided by the last attempt; the version is read and checked again before success is
        // reported.
        if (Boolean.TRUE.equals(isChild)) {
            if (mainAppCtl.updateAppSucc(getChildDeviceVer(), false)) {
                upgradeListener.onUpdateChildAppSuccess(getChildDeviceVer());
            } else
                upgradeListener.onError(FirmwareUpgradeConstant.UPDATE_DEVICE_FAIL, ctx.getResources().getString(R.string.smartpos_error6));
        } else {
            upgradeListener.onError(FirmwareUpgradeConstant.GET_CHILD_ID_FAIL, ctx.getResources().getString(R.string.smartpos_error7));
        }
    }

    private String getDeviceVer6() {
        // Drops the first 2 and last 2 bytes; an 8-byte response keeps bytes 2 to 5, giving 8 hex
        // characters. Unlike getDeviceVer, it reports no error when the response is short.
        byte[] resp = mDeviceApi.transceive(new byte[0]);
        if (resp != null && resp.length > 4) {
            byte[] verData = new byte[resp.length - 4];
            System.arraycopy(resp, 2, verData, 0, verData.length);
            resp = verData;
            String ver = GPMethods.bytesToHexString(resp, resp.length);
            return ver;
        }
        return null;
    }

    private void updateMainApp() {
        //清除主AID，下载文件
        if (!mainAppCtl.Experimental((byte) 0,  mDeviceApi))
            return;
        if (!mainAppCtl.clearAPP((byte) 0,  mDeviceApi))
            return;
        if (!mainAppCtl.deviceDownload((byte) 0,  mDeviceApi))
            return;
        if (!mainAppCtl.downloadBackupArea((byte) 0,  mDeviceApi))
            return;
        // Checks the flag every 500 ms for up to 10 seconds, reading the version once as soon as
        // the flag is seen.
        long start = SystemClock.elapsedRealtime();
        String deviceVer = null;
        while (true) {
            long end = SystemClock.elapsedRealtime();
            if (isSecurityChipStart) {
                Log.d(TAG,"------onSecurityChipStarted success and getDeviceVer-----");
                deviceVer = getDeviceVer6();
                break;
            }

            if(end - start > 10 * 1000){
                break;
            }
            SystemClock.sleep(500);
        }

        // Null means the flag never turned true in time (error20); a version AppCtl rejects gives
        // error21.
        if (deviceVer != null) {
            if (mainAppCtl.updateAppSucc(deviceVer, true)) {
                // An exception from the listener's success callback is turned into an EXCEPTION
                // error.
                try {
                    upgradeListener.onUpdateMainAppSuccess(deviceVer);
                } catch (Exception e) {
                    e.printStackTrace();
                    upgradeListener.onError(FirmwareUpgradeConstant.EXCEPTION, "wheatherUpdateChild is error");
                }

            } else {
                upgradeListener.onError(FirmwareUpgradeConstant.GET_MAIN_APP_VERSION_FAIL, ctx.getResources().getString(R.string.smartpos_error21));
            }
        } else {
            Log.e(TAG, "onSecurityChipStarted deviceVer is null");
            upgradeListener.onError(FirmwareUpgradeConstant.GET_MAIN_APP_VERSION_FAIL, ctx.getResources().getString(R.string.smartpos_error20));
        }

    }

    /**
     * pos机回复：9000 - 设备已经更改为子应用
     *
     * @param file 子应用文件
     * @return true - 返回9000，false - 返回其他指定状态，null - 文件无效、无返回或返回未知状态
     */
    private Boolean selectChildApp(byte[] file) {
        // Files of 10 bytes or fewer are rejected before anything is saved or sent.
        if (file == null || file.length <= 10)
            return null;
        // The child file is stored in AppCtl before the device is queried.
        mainAppCtl.saveChildAppFile(file);
        //选择子应用指令调用低层命令不用特殊处理
        byte[] bCmd = new byte[0];
        System.arraycopy(file, 5, bCmd, 5, 5);
        byte[] resp = mDeviceApi.transceive(bCmd);
        // The whole response is compared as hex; "9000" yields true, and any unmatched value is
        // logged and yields null.
        if (resp != null && resp.length > 1) {
            String sResp = GPMethods.bytesToHexString(resp, resp.length);
            if ("9000".equalsIgnoreCase(sResp)) {
                //child app
                return true;
            } else if ("".equalsIgnoreCase(sResp) || "".equalsIgnoreCase(sResp)) {
                //main app
                return false;
            } else {
                Log.d(TAG, sResp);
            }

        }

        return null;
    }

    /**
     * 刷新对应设备子应用的固件版本，然后检测是否是最新版本
     *
     * @return true 更新，false表示不更新
     */
    private Boolean childAppNeedUpdate() {
        // The last 4 hex characters are the status and the first 4 are dropped; for a 6-byte
        // response the version is hex characters 4 to 7. Only status "9000" reaches
        // compareVersion, otherwise false.
        byte[] bCmd = new byte[0];
        byte[] resp = mDeviceApi.transceive(bCmd);
        String sTemp;
        String sVer = "";
        if (resp != null && resp.length > 4) {
            sTemp = GPMethods.bytesToHexString(resp, resp.length);
            sVer = sTemp.substring(sTemp.length() - 4);
            sTemp = sTemp.substring(0, sTemp.length() - 4).substring(4);    //截取版本号部分）
            if ("9000".equals(sVer))
                return mainAppCtl.compareVersion(sTemp, false);
        }

        return false;
    }

    private String getChildDeviceVer() {
        byte[] bCmd = new byte[0];
        byte[] resp = mDeviceApi.transceive(bCmd);
        String sTemp;
        if (resp != null && resp.length > 4) {
            // Hex of all but the last 2 bytes, minus the first 4 characters; a 7-byte response
            // gives 10 characters, of which the last 6 are kept.
            sTemp = GPMethods.bytesToHexString(resp, resp.length - 2);        //0x9000
            sTemp = sTemp.substring(4);    //截取版本号部分）
            return sTemp;
        }

        return null;
    }

    private String getDeviceVer() {
        byte[] bCmd = new byte[0];
        byte[] resp = mDeviceApi.transceive(bCmd);
        String sTemp;
        // Same trimming as getDeviceVer6, but a short non-empty response reports
        // GET_DEVICE_VERSION_FAIL with its hex, and a null or empty one reports
        // COMMUNICATION_FAIL.
        if (resp != null && resp.length > 4) {
            byte[] verData = new byte[resp.length - 4];
            System.arraycopy(resp, 2, verData, 0, verData.length);  //最后0x9000不要
            resp = verData;
            sTemp = GPMethods.bytesToHexString(resp, resp.length);
            return sTemp;
        } else if (resp != null && resp.length > 0) {
            upgradeListener.onError(FirmwareUpgradeConstant.GET_DEVICE_VERSION_FAIL, ctx.getResources().getString(R.string.smartpos_error3) + GPMethods.bytesToHexString(resp, resp.length));
        } else {
            upgradeListener.onError(FirmwareUpgradeConstant.COMMUNICATION_FAIL, ctx.getResources().getString(R.string.smartpos_error12));
        }

        return null;
    }

    /**
     * 主应用
     *
     * @return true 更新，false表示不更新
     */
    private Boolean isNeedUpdateMainApp() {
        //先获取当前设备固件版本
        String sTemp = getDeviceVer();
        // The true flag selects the main-app comparison in AppCtl; null is returned when the
        // version could not be read.
        if (sTemp != null) {
            return mainAppCtl.compareVersion(sTemp, true);
        }

        return null;
    }

    /**
     * 本地文件读取
     */
    private byte[] getFileStream(String filepath) {
        // The buffer is sized from available() and filled by one read; any exception gives null,
        // and the stream is closed in finally.
        FileInputStream fis = null;
        try {
            File file = new File(filepath);
            byte[] b = new byte[0];

            fis = new FileInputStream(file);
            b = new byte[fis.available()];
            fis.read(b);
            return b;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private boolean comparePn(byte[] mainApp) {
        // The file is stored in AppCtl before comparePN is asked; a null file yields false without
        // device traffic.
        if (mainApp != null) {
            mainAppCtl.saveFile(mainApp);
            return mainAppCtl.comparePN(mDeviceApi);
        }

        return false;
    }
}
