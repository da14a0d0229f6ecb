/*
 * Starts device updates through two paths. The OS path checks that the package file exists, stores
 * its path and binds to an external upgrade service by explicit component; once connected, the
 * connection callback passes the stored path to the remote service and unbinds. The firmware path
 * hands the files and listener to TYUpdate. The stored path is shared state, so a second OS call
 * before the first connection completes replaces the path used.
 */
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.FirmwareUpgradeListener;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;
import com.cylalix.smartpos.tysystemupdate.IUpgradeService;

import java.io.File;

public class UpgradeHelper {
    private static UpgradeHelper mUpgradeHelper;
    private final Context mContext;
    private final DeviceApi mDeviceApi;
    private IUpgradeService mUpgradeService;
    private String mFilePath;
    /**
     * One connection object is reused for every bind, so the callback always reads the latest
     * stored path.
     */
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            mUpgradeService = IUpgradeService.Stub
                    .asInterface(iBinder);
            try {
                // A RemoteException is only logged; the unbind below still runs.
                mUpgradeService.upgradeAndroidOS(mFilePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            // Unbinds through the application context, the same context used to bind, right after
            // the single upgrade request.
            mContext.getApplicationContext().unbindService(this);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mUpgradeService = null;
        }
    };

    private UpgradeHelper(Context context, DeviceApi api) {
        mContext = context;
        mDeviceApi = api;
    }

    /**
     * The first context and DeviceApi are kept; later arguments are ignored.
     */
    public static UpgradeHelper getInstance(Context context, DeviceApi api) {
        if (mUpgradeHelper == null) {
            synchronized (UpgradeHelper.class) {
                if (mUpgradeHelper == null) {
                    mUpgradeHelper = new UpgradeHelper(context, api);
                }
            }
        }
        return mUpgradeHelper;
    }

    public boolean upgradeAndroidOS(String path) {
        File zipFile = new File(path);
        if (!zipFile.exists()) {
            TYLog.e("upgradeAndroidOS", "update.zip not exist!");
            return false;
        }
        mFilePath = path;
        Intent intent = new Intent();
        intent.setClassName("com.cylalix.smartpos.tysystemupdate",
                "com.cylalix.smartpos.tysystemupdate.UpgradeService");
        intent.setAction("com.cylalix.smartpos.systemupdate.action.UPGRADESERVICE");
        // The result only says whether binding was started, not whether the upgrade ran.
        boolean ret = mContext.getApplicationContext().bindService(intent, conn,
                Context.BIND_AUTO_CREATE);
        return ret;
    }

    public boolean upgradeFirmware(String firmwareFile, String firmwareInfo, FirmwareUpgradeListener listener) {
        TYUpdate tyUpdate = new TYUpdate(listener, mContext, mDeviceApi);
        tyUpdate.init(firmwareFile, firmwareInfo);
        // True is returned whatever init does; the listener is passed to TYUpdate.
        return true;
    }
}
