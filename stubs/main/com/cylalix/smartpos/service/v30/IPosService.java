// Stand-in for the V30 terminal system service interface (vendor "posservice" binder); members the SDK calls.
package com.cylalix.smartpos.service.v30;

import android.os.RemoteException;

import com.cylalix.smartpos.service.ICcidListener;
import com.cylalix.smartpos.service.IPosServiceListener;

public interface IPosService {
    byte[] transceive(byte[] data) throws RemoteException;

    void cancel() throws RemoteException;

    boolean writeFile(String path, String content, boolean append) throws RemoteException;

    String readFile(String path) throws RemoteException;

    boolean deleteFile(String path) throws RemoteException;

    boolean isFileExist(String path) throws RemoteException;

    String[] querySystemFiles(String param) throws RemoteException;

    String appInstall(String path) throws RemoteException;

    String appUninstall(String packageName) throws RemoteException;

    void hideNavigation(int[] buttons) throws RemoteException;

    String getProperties(String key, String def) throws RemoteException;

    boolean setProperties(String key, String value) throws RemoteException;

    String getVersionName() throws RemoteException;

    void reboot() throws RemoteException;

    void recovery() throws RemoteException;

    boolean setAPN(String name, String apn, String user, String password) throws RemoteException;

    void setCcidListener(ICcidListener listener) throws RemoteException;

    void setLed(int led, boolean on) throws RemoteException;

    void setPosServiceListener(IPosServiceListener listener) throws RemoteException;

    boolean setSystemClock(String datetime) throws RemoteException;

    boolean switchAppEnable(String packageName, boolean enable) throws RemoteException;

    boolean switchGPS(boolean on) throws RemoteException;
}
