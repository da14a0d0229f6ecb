// Stand-in for the P20L terminal system service interface (vendor "posservice" binder); members the SDK calls.
package com.cylalix.smartpos.service;

import android.os.RemoteException;

public interface IPosService {
    byte[] transceive(byte[] data) throws RemoteException;

    void cancel() throws RemoteException;

    void setAIDParam(byte[] param) throws RemoteException;

    void setCAPKParam(byte[] param) throws RemoteException;

    void setICAIDParam(byte[] param) throws RemoteException;

    void setRFAIDParam(byte[] param) throws RemoteException;

    ByteArray getAIDParam() throws RemoteException;

    ByteArray getCAPKParam() throws RemoteException;

    ByteArray getICAIDParam() throws RemoteException;

    ByteArray getRFAIDParam() throws RemoteException;

    void clearAIDParam() throws RemoteException;

    void clearCAPKParam() throws RemoteException;

    void clearICAIDParam() throws RemoteException;

    void clearRFAIDParam() throws RemoteException;

    String appInstall(String path) throws RemoteException;

    String appUninstall(String packageName) throws RemoteException;

    boolean deleteSystemFile(String name) throws RemoteException;

    String loadSystemFile(String name) throws RemoteException;

    boolean saveSystemFile(String name, String content) throws RemoteException;

    String[] querySystemFiles(String param) throws RemoteException;

    void hideNavigation(int[] buttons) throws RemoteException;

    String getAPILevel() throws RemoteException;

    void reboot() throws RemoteException;

    void setLed(int led, boolean on) throws RemoteException;

    boolean setProperties(String key, String value) throws RemoteException;

    boolean setSystemClock(String datetime) throws RemoteException;

    boolean switchAppEnable(String packageName, boolean enable) throws RemoteException;

    boolean switchGPS(boolean on) throws RemoteException;

    void setMscCardListener(IPosServiceListener listener) throws RemoteException;

    void setICCardListener(IPosServiceListener listener) throws RemoteException;

    void setNFCCardListener(IPosServiceListener listener) throws RemoteException;

    void setSecurityChipListener(IPosServiceListener listener) throws RemoteException;

    void setCcidListener(ICcidListener listener) throws RemoteException;
}
