/*
 * Holds the main and child firmware images in memory and checks them against the device before an
 * upgrade. saveFile and saveChildAppFile must run first, because every check reads the stored
 * arrays. comparePN then searches the main image for the device PN, and compareVersion and
 * updateAppSucc search an image for the device version. The clear and download steps all report
 * UPDATE_DEVICE_FAIL and return false. comparePN, compareVersion and the download steps notify the
 * listener as well as returning a result.
 */
package com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeConstant;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.nio.charset.StandardCharsets;

/**
 * 固件文件的检查（型号PN、版本）与下载步骤，type 0：主应用，1：子应用
 */
public class AppCtl {
    private final String TAG = AppCtl.class.getSimpleName();
    private final FirmwareUpgradeListener mListener;
    /**
     * Images are kept by reference. A main flag of true, or type 0, selects mainApp, and anything
     * else selects childApp.
     */
    private byte[] mainApp;
    private byte[] childApp;

    public AppCtl(FirmwareUpgradeListener listener, Context context) {
        mListener = listener;
    }

    public void saveFile(byte[] file) {
        mainApp = file;
    }

    public void saveChildAppFile(byte[] file) {
        childApp = file;
    }

    private byte[] image(boolean main) {
        return main ? mainApp : childApp;
    }

    /**
     * 固件文件须注明本设备的PN
     */
    public boolean comparePN(DeviceApi api) {
        String pn = api.getDevicePN();
        // The image is read as ISO-8859-1 so each byte maps to exactly one char and the PN text
        // can be found anywhere in the binary. For example, PN "A1" matches an image holding bytes
        // 0x41 0x31. A missing main image or an empty PN counts as a mismatch.
        boolean same = mainApp != null && pn.length() > 0
                && new String(mainApp, StandardCharsets.ISO_8859_1).contains(pn);
        if (!same) {
            TYLog.e(TAG, "firmware PN does not match device PN " + pn);
            // On a mismatch the listener gets DATA_ERROR before false is returned, so the caller
            // does not need to report it again.
            mListener.onError(FirmwareUpgradeConstant.DATA_ERROR, "PN error");
        }
        return same;
    }

    /**
     * 设备当前版本已包含在文件中时为最新版本，不需更新
     *
     * @return true 需要更新
     */
    public Boolean compareVersion(String deviceVersion, boolean main) {
        // The sense is inverted: true means the version was not found in the image, so an update
        // is needed. When it is found, the matching newest callback fires and false is returned.
        if (!updateAppSucc(deviceVersion, main)) {
            return true;
        }
        if (main) {
            mListener.onMainAppNewest();
        } else {
            mListener.onChildAppNewest();
        }
        return false;
    }

    /**
     * 设备报告的版本与文件中的版本一致时更新成功
     */
    public boolean updateAppSucc(String deviceVersion, boolean main) {
        byte[] file = image(main);
        // The image is hex-encoded in lowercase and the version is lowercased to match, so the
        // version must be given as hex digits. For example, "0102" matches an image holding bytes
        // 0x01 0x02. A null or empty version, or a missing image, gives false.
        return deviceVersion != null && deviceVersion.length() > 0 && file != null
                && GPMethods.bytesToHexString(file).contains(deviceVersion.toLowerCase());
    }

    public boolean Experimental(byte type, DeviceApi api) {
        // Only tests that an image was saved for the type: 0 selects the main image, and any other
        // value selects the child image.
        return image(type == 0) != null;
    }

    /**
     * 安全芯片的清除/下载命令不在本SDK中，各下载步骤报告设备更新失败
     */
    private boolean downloadStep(String step) {
        // Logs the step, then sends UPDATE_DEVICE_FAIL with the step text as the message. It
        // always returns false.
        TYLog.e(TAG, step + ": no download command for the security chip");
        mListener.onError(FirmwareUpgradeConstant.UPDATE_DEVICE_FAIL, step);
        return false;
    }

    public boolean clearAPP(byte type, DeviceApi api) {
        // The message includes the type byte; for example, type 1 gives "clear app 1".
        return downloadStep("clear app " + type);
    }

    public boolean deviceDownload(byte type, DeviceApi api) {
        return downloadStep("download " + type);
    }

    public boolean downloadBackupArea(byte type, DeviceApi api) {
        return downloadStep("download backup area " + type);
    }

    public boolean downloadChildBackupArea(DeviceApi api) {
        return downloadStep("download child backup area");
    }
}
