/*
 * Routes terminal operations to one of two remote POS service interfaces, the plain IPosService
 * when the model string names P20L and the v30 variant otherwise. initPosService must run first,
 * because it alone fills mPosService or mPosServiceV30; until then every method skips its calls
 * and returns null, false or an empty list. Void methods call every handle that is set, while
 * value-returning methods return from mPosService first when it is set. AID, CAPK, IC AID and RF
 * AID parameters take two paths: the P20L service gets them as bytes through dedicated calls, and
 * the v30 service keeps them as newline-separated lines in text files under /data/system. A
 * RemoteException is printed and turned into the method's fallback value.
 */
package com.cylalix.smartpos.support.posservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.cylalix.smartpos.service.ByteArray;
import com.cylalix.smartpos.service.IPosService;
import com.cylalix.smartpos.service.SmartPosService;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.APN;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 配合posservice调用的支持类，用于同时支持v30和p20l的posservice
 */
public class PosServiceSupport {

    /**
     * Saved by initPosService and used only by recovery to send the reset broadcast on the P20L
     * path.
     */
    private Context mContext;
    private final String TAG = getClass().getSimpleName();

    /**
     * Handle for the P20L service, set only by initPosService when the model contains "P20L".
     */
    private IPosService mPosService;
    /**
     * Handle for the v30 service, set by initPosService for every other model string.
     */
    private com.cylalix.smartpos.service.v30.IPosService mPosServiceV30;
    /**
     * Created by setPosServiceListener on the P20L path; setSecurityChipStartedListener can only
     * attach its callback once this exists.
     */
    private TYPosServiceListener securityChipListener ;
    /**
     * Each of these three card wrappers is replaced on every setCardSearchedListener call and
     * registered with the matching P20L reader listener.
     */
    private TYPosServiceListener mscCardListener;
    private TYPosServiceListener icCardListener;
    private TYPosServiceListener nfcCardListener;
    /**
     * Built by setPosServiceListener with a DeviceApi; the card and security-chip callbacks for
     * v30 are attached to this object, so they are dropped while it is null.
     */
    private TYPosServiceListenerV30 posServiceListenerV30;

    /**
     * Each call stores one AID: P20L turns the string into bytes with str2bytes, v30 appends it
     * plus "\n" to aid.txt, which getAids later splits back into lines.
     */
    public void addAid(String param) {
        try {
            if (mPosService != null) {
                mPosService.setAIDParam(GPMethods.str2bytes(param));
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/aid.txt", param + "\n", true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two paths as addAid, with capk.txt as the v30 store read by getCapks.
     */
    public void addCapk(String param) {
        try {
            if (mPosService != null) {
                mPosService.setCAPKParam(GPMethods.str2bytes(param));
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/capk.txt", param + "\n", true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two paths as addAid, with ic_aid.txt as the v30 store read by getIcAids.
     */
    public void addIcAid(String param) {
        try {
            if (mPosService != null) {
                mPosService.setICAIDParam(GPMethods.str2bytes(param));
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/ic_aid.txt", param + "\n", true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same two paths as addAid, with rf_aid.txt as the v30 store read by getRfAids.
     */
    public void addRfAid(String param) {
        try {
            if (mPosService != null) {
                mPosService.setRFAIDParam(GPMethods.str2bytes(param));
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/rf_aid.txt", param + "\n", true);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's result string, or null when no handle is set or the remote call
     * throws.
     */
    public String appUninstall(String param) {
        try {
            if (mPosService != null) {
                return mPosService.appUninstall(param);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.appUninstall(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards cancel to every handle that is set.
     */
    public void cancel() {
        try {
            if (mPosService != null) {
                mPosService.cancel();
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.cancel();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On v30 the clear is done by writing an empty string to aid.txt with append false, so a later
     * getAids sees empty text and adds no v30 entries.
     */
    public void clearAIDParam() {
        try {
            if (mPosService != null) {
                mPosService.clearAIDParam();
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/aid.txt", "", false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears capk.txt the same way clearAIDParam clears aid.txt.
     */
    public void clearCAPKParam() {
        try {
            if (mPosService != null) {
                mPosService.clearCAPKParam();
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/capk.txt", "", false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears ic_aid.txt the same way clearAIDParam clears aid.txt.
     */
    public void clearIcAIDParam() {
        try {
            if (mPosService != null) {
                mPosService.clearICAIDParam();
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/ic_aid.txt", "", false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears rf_aid.txt the same way clearAIDParam clears aid.txt.
     */
    public void clearRfAIDParam() {
        try {
            if (mPosService != null) {
                mPosService.clearRFAIDParam();
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.writeFile("/data/system/rf_aid.txt", "", false);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * The P20L service takes only a file name, so the text after the last '/' is passed:
     * "/data/system/aid.txt" becomes "aid.txt", and a name with no slash stays whole because
     * lastIndexOf gives -1 and substring(0) keeps everything. A null param throws a
     * NullPointerException here, and this method does not catch it.
     */
    public boolean deleteSystemFile(String param) {
        try {
            if (mPosService != null) {
                int index = param.lastIndexOf("/");
                String fileName = param.substring(index + 1);
                return mPosService.deleteSystemFile(fileName);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.deleteFile(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Passes the int array unchanged to hideNavigation on each handle that is set.
     */
    public void disableStatusBar(int[] intParam) {
        try {
            if (mPosService != null) {
                mPosService.hideNavigation(intParam);
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.hideNavigation(intParam);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On P20L the list comes straight from the service's ByteArray. On v30 each line of aid.txt is
     * converted with str2bytes; String.split drops trailing empty strings, so "A1\nB2\n" gives two
     * entries. A blank line in the middle gives an empty string. If a RemoteException is thrown,
     * the entries collected so far are returned.
     */
    public List<byte[]> getAids() {
        List<byte[]> ret = new ArrayList<>();
        try {
            if (mPosService != null) {
                ByteArray data = mPosService.getAIDParam();
                if (data != null) {
                    ret = data.getByteArray();
                }
            }
            if (mPosServiceV30 != null) {
                String data = mPosServiceV30.readFile("/data/system/aid.txt");
                if (!TextUtils.isEmpty(data)) {
                    String[] list = data.split("\n");
                    for (String str : list) {
                        ret.add(GPMethods.str2bytes(str));
                    }
                }
            }
        } catch (RemoteException e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same assembly as getAids, reading getCAPKParam or capk.txt.
     */
    public List<byte[]> getCapks() {
        List<byte[]> ret = new ArrayList<>();
        try {
            if (mPosService != null) {
                ByteArray data = mPosService.getCAPKParam();
                if (data != null) {
                    ret = data.getByteArray();
                }
            }
            if (mPosServiceV30 != null) {
                String data = mPosServiceV30.readFile("/data/system/capk.txt");
                if (!TextUtils.isEmpty(data)) {
                    String[] list = data.split("\n");
                    for (String str : list) {
                        ret.add(GPMethods.str2bytes(str));
                    }
                }
            }
        } catch (RemoteException e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Same assembly as getAids, reading getICAIDParam or ic_aid.txt.
     */
    public List<byte[]> getIcAids() {
        List<byte[]> ret = new ArrayList<>();
        try {
            if (mPosService != null) {
                ByteArray data =  mPosService.getICAIDParam();
                if (data != null) {
                    ret = data.getByteArray();
                }
            }
            if (mPosServiceV30 != null) {
                String data = mPosServiceV30.readFile("/data/system/ic_aid.txt");
                if (!TextUtils.isEmpty(data)) {
                    String[] list = data.split("\n");
                    for (String str : list) {
                        ret.add(GPMethods.str2bytes(str));
                    }
                }
            }
        } catch (RemoteException e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * On P20L the property is read locally through GPMethods with no service call; on v30 the
     * service reads it. Returns null when no handle is set.
     */
    public String getProperties(String key, String def) {
        try {
            if (mPosService != null) {
                return GPMethods.getProperty(key, def);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getProperties(key, def);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same assembly as getAids, reading getRFAIDParam or rf_aid.txt.
     */
    public List<byte[]> getRfAids() {
        List<byte[]> ret = new ArrayList<>();
        try {
            if (mPosService != null) {
                ByteArray data = mPosService.getRFAIDParam();
                if (data != null) {
                    ret = data.getByteArray();
                }
            }
            if (mPosServiceV30 != null) {
                String data = mPosServiceV30.readFile("/data/system/rf_aid.txt");
                if (!TextUtils.isEmpty(data)) {
                    String[] list = data.split("\n");
                    for (String str : list) {
                        ret.add(GPMethods.str2bytes(str));
                    }
                }
            }
        } catch (RemoteException e){
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * P20L answers with its API level string and v30 with its version name, so the format of the
     * result depends on the device.
     */
    public String getVersionName() {
        try {
            if (mPosService != null) {
                return mPosService.getAPILevel();
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.getVersionName();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The check is case-sensitive, so any model containing "P20L" selects the P20L interface. A
     * handle that is already set is kept, which makes repeat calls cheap, but a later call with
     * the other kind of model also fills the second handle. A null model or a failed start ends in
     * the catch-all and is only printed.
     */
    public void initPosService(Context context, String model) {
        TYLog.d(TAG, "--------initPosService execute-----");
        try {
            mContext = context;
            if (model.contains("P20L")) {
                if (mPosService == null) {
                    mPosService = SmartPosService.get();
                }
                // If get() gave nothing, the service is started by explicit component and the
                // lookup is tried once more; the handle can still be null afterwards.
                if (mPosService == null) {
                    TYLog.e(TAG, "------posservice is dead and restart it");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cylalix.smartpos.posservice", "com.cylalix.smartpos.posservice.PosService"));
                    context.startService(intent);
                    // Blocks the calling thread for 3000 ms so the started service has time to
                    // come up before the second get().
                    Thread.sleep(3000);
                    mPosService = SmartPosService.get();
                }
            } else {
                if (mPosServiceV30 == null) {
                    mPosServiceV30 = com.cylalix.smartpos.service.v30.SmartPosService.get();
                }
                // Same start-and-retry sequence as the P20L branch, using the v30 SmartPosService
                // lookup.
                if (mPosServiceV30 == null) {
                    TYLog.e(TAG, "------posservice is dead and restart it");
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.cylalix.smartpos.posservice", "com.cylalix.smartpos.posservice.PosService"));
                    context.startService(intent);
                    Thread.sleep(3000);
                    mPosServiceV30 = com.cylalix.smartpos.service.v30.SmartPosService.get();
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the service's install result string, or null when no handle is set or the call
     * fails.
     */
    public String installApp(String param) {
        try {
            if (mPosService != null) {
                return mPosService.appInstall(param);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.appInstall(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * P20L has no existence call, so the file's content is loaded by name and a non-empty result
     * counts as existing; an existing empty file therefore reports false. v30 checks the full path
     * directly.
     */
    public boolean isFileExist(String param) {
        try {
            if (mPosService != null) {
                int index = param.lastIndexOf("/");
                String fileName = param.substring(index + 1);
                return !TextUtils.isEmpty(mPosService.loadSystemFile(fileName));
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.isFileExist(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * P20L loads by bare file name, as in deleteSystemFile; v30 reads the full path.
     */
    public String loadSystemFile(String param) {
        try {
            if (mPosService != null) {
                int index = param.lastIndexOf("/");
                String fileName = param.substring(index + 1);
                return mPosService.loadSystemFile(fileName);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.readFile(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The query string goes to the service unchanged; null means no handle or a failed call.
     */
    public String[] querySystemFiles(String param) {
        try {
            if (mPosService != null) {
                return mPosService.querySystemFiles(param);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.querySystemFiles(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Forwards reboot to every handle that is set.
     */
    public void reboot() {
        try {
            if (mPosService != null) {
                mPosService.reboot();
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.reboot();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * On P20L no service call is made: a MASTER_CLEAR broadcast with a reason and the
     * wipe-external-storage flag is sent through mContext, which initPosService set. v30 delegates
     * to its own recovery call.
     */
    public void recovery() {
        try {
            if (mPosService != null) {
                Intent intent = new Intent(ACTION_MASTER_CLEAR);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra(EXTRA_REASON, "MasterClearConfirm");
                intent.putExtra(EXTRA_WIPE_EXTERNAL_STORAGE, true);
                mContext.sendBroadcast(intent);
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.recovery();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Action and extra keys of the platform's factory-reset broadcast; recovery is their only user
     * here.
     */
    public static final String ACTION_MASTER_CLEAR = "android.intent.action.MASTER_CLEAR";
    public static final String EXTRA_WIPE_EXTERNAL_STORAGE = "android.intent.extra.WIPE_EXTERNAL_STORAGE";
    public static final String EXTRA_REASON = "android.intent.extra.REASON";

    /**
     * P20L has no append mode, so append is built by loading the current content and putting it in
     * front: existing "a\n" plus content "b\n" saves "a\nb\n". The load and the save are two
     * separate remote calls. v30 passes the path and the append flag through.
     */
    public boolean saveSystemFile(String path, String content, boolean append) {
        try {
            if (mPosService != null) {
                int index = path.lastIndexOf("/");
                String fileName = path.substring(index + 1);
                if (append) {
                    String data = mPosService.loadSystemFile(fileName);
                    if (!TextUtils.isEmpty(data)) {
                        content = data + content;
                    }
                }
                return mPosService.saveSystemFile(fileName, content);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.writeFile(path, content, append);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The P20L path makes no service call: the APN helper uses the context argument, not mContext,
     * to add the entry, and the new id is then selected. An id of -1 is treated as failure and
     * returns false.
     */
    public boolean setAPN(Context context, String name, String apnName, String user, String password) {
        try {
            if (mPosService != null) {
                APN apn = new APN(context);
                int id = apn.addAPN(name, apnName, user, password);
                if (id != -1) {
                    apn.setAPN(id);
                    return true;
                }else {
                    return false;
                }
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setAPN(name, apnName, user, password);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * P20L gets three separate wrappers that all report to the same listener, one each for the
     * Msc, IC and NFC card listeners. v30 makes no remote call here and only updates
     * posServiceListenerV30, so setPosServiceListener must run first or the listener is lost.
     */
    public void setCardSearchedListener(TYCardSearchedListener listener) {
        try {
            if (mPosService != null) {
                mscCardListener = new TYPosServiceListener();
                mscCardListener.setCardSearchedListener(listener);
                mPosService.setMscCardListener(mscCardListener);
                icCardListener = new TYPosServiceListener();
                icCardListener.setCardSearchedListener(listener);
                mPosService.setICCardListener(icCardListener);
                nfcCardListener = new TYPosServiceListener();
                nfcCardListener.setCardSearchedListener(listener);
                mPosService.setNFCCardListener(nfcCardListener);
            }
            if (posServiceListenerV30 != null) {
                posServiceListenerV30.setCardSearchedListener(listener);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Each delegate passes cla, ins and the APDU to the caller's listener and returns its response
     * bytes to the service as they are.
     */
    public void setCcidListener(final TYCcidListener ccidListener) {
        try {
            if (mPosService != null) {
                mPosService.setCcidListener(new TYCcidDelegate() {
                    @Override
                    public byte[] onCcidReceived(byte cla, byte ins, byte[] apdu) {
                        return ccidListener.onCcidReceived(cla, ins, apdu);
                    }
                });
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.setCcidListener(new TYCcidDelegateV30() {
                    @Override
                    public byte[] onCcidReceived(byte cla, byte ins, byte[] apdu) {
                        return ccidListener.onCcidReceived(cla, ins, apdu);
                    }
                });
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the LED index and on/off flag to every handle that is set.
     */
    public void setLed(int led, boolean on) {
        try {
            if (mPosService != null) {
                mPosService.setLed(led, on);
            }
            if (mPosServiceV30 != null) {
                mPosServiceV30.setLed(led, on);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the previous wrapper each time, so a security-chip callback set earlier stays on
     * the old object and must be set again after this call. The DeviceApi is used only on the v30
     * path.
     */
    public void setPosServiceListener(DeviceApi param) {
        try {
            if (mPosService != null) {
                securityChipListener = new TYPosServiceListener();
                mPosService.setSecurityChipListener(securityChipListener);
            }
            if (mPosServiceV30 != null) {
                posServiceListenerV30= new TYPosServiceListenerV30(param);
                mPosServiceV30.setPosServiceListener(posServiceListenerV30);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike getProperties, the P20L path writes through the service.
     */
    public boolean setProperties(String key, String value) {
        try {
            if (mPosService != null) {
                return mPosService.setProperties(key, value);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setProperties(key, value);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Makes no remote call and does nothing until setPosServiceListener has created the wrappers;
     * it attaches the listener to whichever wrappers exist.
     */
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        if (securityChipListener != null) {
            securityChipListener.setSecurityChipStartedListener(listener);
        }
        if (posServiceListenerV30 != null) {
            posServiceListenerV30.setSecurityChipStartedListener(listener);
        }
    }

    /**
     * The clock string goes to the service unchanged; false covers both a rejected value and the
     * absence of a handle.
     */
    public boolean setSystemClock(String param) {
        try {
            if (mPosService != null) {
                return mPosService.setSystemClock(param);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.setSystemClock(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the service's result for enabling or disabling the package, or false on failure.
     */
    public boolean switchAppEnable(String packageName, boolean enable) {
        try {
            if (mPosService != null) {
                return mPosService.switchAppEnable(packageName, enable);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchAppEnable(packageName, enable);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns the service's result for the GPS switch, or false on failure.
     */
    public boolean switchGPS(boolean param) {
        try {
            if (mPosService != null) {
                return mPosService.switchGPS(param);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.switchGPS(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Raw command bytes are forwarded and the service's response is returned unchanged; null means
     * no handle or a RemoteException.
     */
    public byte[] transceive(byte[] param) {
        try {
            if (mPosService != null) {
                return mPosService.transceive(param);
            }
            if (mPosServiceV30 != null) {
                return mPosServiceV30.transceive(param);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }
}
