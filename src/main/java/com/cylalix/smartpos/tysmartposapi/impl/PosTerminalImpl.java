/*
 * Exposes terminal-level services as a lazily created singleton. These cover device identity,
 * system files, properties, app install and removal, the clock, APN settings, custom chip data and
 * raw command exchange. Nearly every call is forwarded to a PosTerminalHelper built from the
 * device and terminal APIs that BasePos supplies. Chip-backed methods receive a
 * CommandResponseData and translate its status word: 0x9000 becomes 0 and any other status is
 * passed through. When there is no response, each method keeps its own default: status 1 for the
 * update and write methods, a null array for the readers, and an OperationResult with no status
 * set. Bad parameters are rejected locally with status 2 or false before the helper is reached.
 */
package com.cylalix.smartpos.tysmartposapi.impl;

import android.content.Context;
import android.content.pm.PackageManager;

import com.cylalix.smartpos.tysmartposapi.OperationResult;
import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCcidListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.PosTerminalHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.pos.PosTerminal;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceInfo;
import com.cylalix.smartpos.tysmartposapi.modules.pos.inner.DeviceVersion;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.io.File;
import java.util.Locale;

/**
 * used to device related services
 *   methods or properties
 */
public class PosTerminalImpl extends BasePos implements PosTerminal {

    private final String TAG = "PosTerminalImpl";
    /**
     * Holds the single instance that getInstance creates on its first call.
     */
    private static PosTerminalImpl posTerminal = null;
    /**
     * Assigned once in the constructor; the forwarding methods route every device call through it,
     * most of them after a null check.
     */
    private final PosTerminalHelper mPosTerminalHelper;


    private PosTerminalImpl() {

        // The helper is obtained from a factory that takes the device and terminal APIs returned
        // by BasePos at first construction, so the singleton stays bound to those APIs.
        mPosTerminalHelper = PosTerminalHelper.getInstance(getDeviceApi(), getTerminalApi());
    }

    /**
     * checks whether the given package is known to the package manager
     */
    private boolean checkPackage(String lookedPackage) {
        // Null or empty names count as absent without consulting the package manager.
        if (lookedPackage == null || "".equals(lookedPackage)) {
            return false;
        }
        try {
            // Without a context the method falls through to false.
            Context context = getContext();
            if (context != null) {
                PackageManager packageManager = context.getPackageManager();
                // The lookup is made only for its exception. getApplicationInfo throws
                // NameNotFoundException for an unknown package. GET_UNINSTALLED_PACKAGES also
                // matches packages that were removed but kept their data.
                packageManager.getApplicationInfo(lookedPackage,
                        PackageManager.GET_UNINSTALLED_PACKAGES);
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * single instance
     *
     * @return: PosTerminalImpl instance
     */
    public static PosTerminalImpl getInstance() {
        // Double-checked locking. The unsynchronized test skips the lock once the instance exists.
        // The second test inside the lock stops two threads that both saw null from each building
        // an instance.
        if (posTerminal == null) {
            synchronized (PosTerminalImpl.class) {
                if (posTerminal == null) {
                    posTerminal = new PosTerminalImpl();
                }
            }
        }

        return posTerminal;
    }

    /**
     * Shared path behind the hex-string transceive: sends raw command bytes through the helper and
     * maps the returned status word onto an OperationResult.
     */
    private OperationResult transmit(byte[] command) {

        OperationResult operationResult = new OperationResult();
        // Null or empty commands get status 2 without reaching the helper; readCustomData and
        // writeCustomData use the same code for parameter errors.
        if (command == null || command.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }

        CommandResponseData data = null;
        if (mPosTerminalHelper != null) {
            data = mPosTerminalHelper.transmit(command);
        }

        // If the helper returned no response, the result goes back with no status set by this
        // method.
        if (data != null) {
            int statusCode = data.getStatusCode();
            // The payload is cast to String, so the helper's response data must be a string here
            // or the cast fails.
            String transmitData = (String) data.getData();
            // 0x9000 is normalised to 0. For example, status 0x9000 with data "A1B2" gives status
            // 0 and data "A1B2", while any other status such as 0x6A82 is copied through and no
            // data is set.
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);

                // An empty or null payload leaves the result's data unset instead of storing an
                // empty string.
                if (transmitData != null && transmitData.length() > 0) {
                    operationResult.setData(transmitData);
                }
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }

        return operationResult;
    }

    @Override
    public void cancel() {
        if(mPosTerminalHelper != null){
            mPosTerminalHelper.cancel();
        }
    }

    @Override
    public boolean deleteSysFile(String pathToDel) {
        if(mPosTerminalHelper != null){
            return mPosTerminalHelper.deleteSysFile(pathToDel);
        }
        return false;
    }

    @Override
    public boolean disableStatusBar(int[] buttons) {
        // Only a non-empty button array is forwarded. True means the request was passed on, not
        // that the helper confirmed it.
        if(buttons != null && buttons.length !=0){
            mPosTerminalHelper.disableStatusBar(buttons);
            return true;
        }else{
            TYLog.e(TAG,"call method disableStatusBar, param is null .");
            return false;
        }
    }

    @Override
    public String[] getBatchAndFlowNo() {

        CommandResponseData data = null;
        // Stays null, and is returned as null, unless the helper answers with status 0x9000.
        String[] batchAndFlowNo =null;
        if(mPosTerminalHelper != null){
            data = mPosTerminalHelper.getBatchAndFlowNo();
        }

        if (data != null) {
            int statusCode = data.getStatusCode();
            String reponseData = (String) data.getData();

            if( statusCode == 0x9000) {
                String batchNo ="";
                // The response is read as fixed-width fields: characters 0-5 are the batch number
                // and 6-11 the flow number. For example, "000123000456" gives {"000123",
                // "000456"}, and a 9-character response gives the batch number with an empty flow
                // number.
                if(reponseData.length() >= 6) {
                    batchNo = reponseData.substring(0,6);
                }
                String flowNo ="";
                if(reponseData.length() >= 12){
                    flowNo = reponseData.substring(6, 12);
                }

                TYLog.d(TAG, "batchNo: " + batchNo + ", flowNo: " +flowNo);
                batchAndFlowNo = new String[]{batchNo, flowNo};
            }

        }

        return batchAndFlowNo;
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        return mPosTerminalHelper.getDeviceInfo();
    }

    @Override
    public String getDeviceKSN() {
        return mPosTerminalHelper.getDeviceKSN();
    }

    @Override
    public String getDevicePN() {
        return mPosTerminalHelper.getDevicePN();
    }

    @Override
    public String getDeviceSN() {
        return mPosTerminalHelper.getDeviceSN();
    }

    /**
     * get the device version information.
     *
     * @return device version information.
     */
    @Override
    public DeviceVersion getDeviceVersion() {
        return mPosTerminalHelper.getDeviceVersion();
    }

    @Override
    public String getLogcat(boolean clear) {

        if(mPosTerminalHelper != null){
            // Hands the base-class context to the helper for reading the log; returns null when
            // there is no helper.
            return mPosTerminalHelper.getLogcat(getContext(),clear);
        }

        return null;
    }

    @Override
    public String[] getMerchantAndTerminalNo() {

        CommandResponseData data = null;
        String[] merchantAndTerminalNo =  null;

        if(mPosTerminalHelper != null){
            data =  mPosTerminalHelper.getMerchantAndTerminalNo();
        }

        if (data != null) {
            int statusCode = data.getStatusCode();
            String reponseData = (String) data.getData();

            // Uses the same fixed-width parse as getBatchAndFlowNo: a 15-character merchant number
            // at 0-14 and an 8-character terminal number at 15-22. For example, a 23-character
            // response yields both, while a 20-character one yields the merchant number and an
            // empty terminal number.
            if( statusCode == 0x9000) {
                String merchantNo ="";

                if(reponseData.length() >= 15){
                    merchantNo = reponseData.substring(0,15);
                }

                String terminalNo = "";
                if(reponseData.length() >= 23){
                    terminalNo = reponseData.substring(15, 23);
                }

                TYLog.d(TAG,"merchantNo: " + merchantNo + ", terminalNo: " + terminalNo );
                merchantAndTerminalNo = new String[] { merchantNo, terminalNo };
            }

        }

        return merchantAndTerminalNo;
    }

    /**
     * get
     *
     * @param key     : key
     * @param defualt : default value
     * @return value
     */
    @Override
    public String getProperties(String key, String defualt) {

        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.getProperties(key, defualt);
        }

        // Returns null, not the supplied default, when there is no helper.
        return null;
    }

    @Override
    public boolean installApp(String installFilePath) {

        // A blank path, or one that does not exist on disk, is rejected before the helper runs.
        if(installFilePath == null || installFilePath.trim().length() == 0) {

            TYLog.e(TAG,"file path null");
            return false;
        }

        File file = new File(installFilePath);
        if(!file.exists()) {

            TYLog.e(TAG,"target file not exists");
            return false;
        }

        String result = null;

        if(mPosTerminalHelper !=null) {
            result = mPosTerminalHelper.appInstall(installFilePath);
        }

        // Only the last line of the helper's text output counts, and success means it starts with
        // SUCCESS in any letter case. For example, "Performing install\nSuccess" returns true,
        // while output ending in a failure line returns false.
        if(result != null && result.trim().length() > 0) {

            String[] res = result.split("\n");
            if(res.length > 0) {

                String targetStr = res[res.length -1];
                TYLog.e(TAG,"targetStr:" +targetStr);
                if(targetStr != null && targetStr.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")) {

                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean isDebugMode() {

        if(mPosTerminalHelper!=null) {
            return mPosTerminalHelper.isDebugMode();
        }
        return false;
    }

    @Override
    public boolean isFileExist(String fileName) {

        if(mPosTerminalHelper!=null) {
            return mPosTerminalHelper.isFileExist(fileName);
        }
        return false;
    }

    @Override
    public boolean isForeground(String pkgName) {

        if(mPosTerminalHelper!=null) {
            return mPosTerminalHelper.isForeground(getContext(),pkgName);
        }
        return false;
    }

    @Override
    public String loadSysFile(String fileName) {

        if(mPosTerminalHelper != null){
            return mPosTerminalHelper.loadSysFile(fileName);
        }

        return null;
    }

    @Override
    public OperationResult readCustomData(int diversif) {

        OperationResult operationResult = new OperationResult();
        // Only diversif values 0 and 1 are accepted; any other value returns status 2 without
        // calling the helper.
        if (diversif != 0
                && diversif != 1) {
            operationResult.setStatusCode(2);
            return operationResult;
        }

        CommandResponseData data = null;
        if(mPosTerminalHelper !=null){
            data =  mPosTerminalHelper.readCustomData(diversif);
        }

        if (data != null) {
            int statusCode = data.getStatusCode();
            // Unlike transmit, the payload is stored on success even when it is empty or null.
            if (statusCode == 0x9000) {
                String respData = (String) data.getData();
                operationResult.setStatusCode(0);
                operationResult.setData(respData);
            } else {
                operationResult.setStatusCode(statusCode);
            }

        }

        return operationResult;
    }

    @Override
    public void reboot() {

        if(mPosTerminalHelper != null){
            mPosTerminalHelper.reboot();
        }
    }

    @Override
    public void recovery() {

        if(mPosTerminalHelper != null){
            mPosTerminalHelper.recovery();
        }

    }

    @Override
    public boolean saveSysFile(String fileName, String fileContent, boolean append) {

       if(mPosTerminalHelper != null){
           return  mPosTerminalHelper.saveSysFile(fileName, fileContent,append);
       }

        return false;
    }

    @Override
    public boolean setAPN(String apnType, String apnValue, String userName, String password) {
        // Unlike most methods here, this one calls the helper without a null check, with the
        // base-class context passed first.
        return mPosTerminalHelper.setAPN(getContext(), apnType, apnValue, userName, password);
    }

    @Override
    public void setCcidListener(TYCcidListener onTYCcidListener) {
        if(mPosTerminalHelper != null) {
            mPosTerminalHelper.setCcidListener(onTYCcidListener);
        }
    }

    /**
     * setLauncherApp
     *
     * @param packageName : name of the package
     * @param className   ：name of the class
     */
    @Override
    public boolean setLauncherApp(String packageName, String className) {
        if(mPosTerminalHelper != null) {
            return mPosTerminalHelper.setLauncherApp(packageName, className);
        }
        return false;
    }

    /**
     * @param val : value of log
     */
    @Override
    public void setLogLevel(int val) {

        TYLog.setLogLevel(val);
    }

    /**
     * set properties
     *
     * @param key   :  key
     * @param value :  value to set
     */
    @Override
    public boolean setProperties(String key, String value) {
        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.setProperties(key, value);
        }
        return false;
    }

    @Override
    public void setSecurityChipStartedListener(TYSecurityChipStartedListener tyGmListener) {

        if(mPosTerminalHelper != null) {
            mPosTerminalHelper.setSecurityChipStartedListener(tyGmListener);
        }
    }

    /**
     * example : setSystemClock("20150410121212")
     *
     * @param datetime : date time
     * @return result
     */
    @Override
    public boolean setSystemClock(String datetime) {

        // Only the length is checked, so any 14-character string, like the "20150410121212"
        // example, reaches the helper; digits and ranges are not validated here.
        if (datetime == null || "".equals(datetime) || datetime.length() != 14) {
            TYLog.e(TAG, "call method setSystemClock, datetime format error .");
            return false;
        } else {
            return mPosTerminalHelper.setSystemClock(datetime);
        }
    }

    /**
     * switch enabled of the app
     *
     * @param packageName : name of the package
     * @param enabled     ： to enabled
     */
    @Override
    public boolean switchAppEnable(String packageName, boolean enabled) {

        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.switchAppEnable(packageName, enabled);
        }
        return false;
    }

    /**
     * switch of the GPS
     *
     * @param on ：to enabled
     */
    @Override
    public boolean switchGPS(boolean on) {

        if (mPosTerminalHelper != null) {
            return mPosTerminalHelper.switchGPS(on);
        }

        return false;
    }

    /**
     * @param hexString : hex string
     */
    @Override
    public OperationResult transceive(String hexString) {
        // The hex text is converted to bytes first. If the conversion yields null or no bytes,
        // transmit reports status 2.
        byte[] command = GPMethods.str2bytes(hexString);
        return transmit(command);
    }

    @Override
    public byte[] transceive(byte[] bytes){

        // Raw byte overload: returns the helper's reply as is, with no status-word mapping.
        return mPosTerminalHelper.transceive(bytes);
    }

    @Override
    public boolean uninstallApp(String packageName) {
        // Stays null, leaving the method to return false, on every path except a helper reply
        // whose last line starts with SUCCESS.
        String result = null;

        if(packageName == null || packageName.trim().length() == 0) {

            TYLog.e(TAG,"packageName null");
        }else {

            // The package must be known to the package manager (see checkPackage) before the
            // helper is asked to remove it; otherwise only an error is logged.
            boolean isExist = checkPackage(packageName);
            if (isExist) {

                if (mPosTerminalHelper != null) {
                    result = mPosTerminalHelper.appUninstall(packageName);
                    TYLog.d(TAG,"resultStr:" +result);
                }

                if(result != null && result.trim().length() > 0){

                    // Applies the same last-line SUCCESS rule as installApp to the helper's
                    // uninstall output.
                    String[] res = result.split("\n");
                    if(res.length >0){
                        String targetStr = res[res.length -1];
                        if(targetStr != null && targetStr.toUpperCase(Locale.getDefault()).startsWith("SUCCESS")){
                            return true;

                        }
                    }
                }
            }else{

                TYLog.e(TAG,"application not exists");
                }
            }
        return false;
    }

    @Override
    public int updateBatchAndFlowNo(String batchNo, String flowNo) {

        CommandResponseData data = null;

        if(mPosTerminalHelper != null){
            data = mPosTerminalHelper.updateBatchAndFlowNo(batchNo, flowNo);
        }

        // 1 is returned when there is no helper or no response. 0x9000 becomes 0, and any other
        // status word, such as 0x6A80, is returned unchanged.
        int retCode = 1;

        if (data != null) {
            retCode = data.getStatusCode();

            if (retCode == 0x9000) {
                retCode = 0;
            }
        }

        return retCode;
    }

    @Override
    public int updateMerchantAndTerminalNo(String merchantNo, String terminalNo) {

        CommandResponseData data = null;

        if (mPosTerminalHelper != null) {
            data = mPosTerminalHelper.updateMerchantAndTerminalNo(merchantNo, terminalNo);
        }

        // Same mapping as updateBatchAndFlowNo: 1 for no response, 0 for 0x9000, otherwise the raw
        // status.
        int retCode = 1;

        if (data != null) {
            retCode = data.getStatusCode();

            if (retCode == 0x9000) {
                retCode = 0;
            }
        }

        return retCode;
    }

    @Override
    public int writeCustomData(int diversif, String writeData) {

        // writeData must be non-null and diversif must be 0 or 1; otherwise 2 is returned, the
        // same code readCustomData uses.
        if( (diversif != 0 && diversif != 1)
                || writeData == null ) {
            TYLog.e(TAG,"params error !");
            return 2;
        }

        CommandResponseData data = null;
        if (mPosTerminalHelper != null) {
            data = mPosTerminalHelper.writeCustomData(diversif, writeData);
        }

        // 1 when there is no response; 0x9000 becomes 0, and other statuses pass through.
        int retCode = 1;

        if (data != null) {
            retCode = data.getStatusCode();
            if (retCode == 0x9000) {
                retCode = 0;
            }

        }

        return retCode;
    }
}
