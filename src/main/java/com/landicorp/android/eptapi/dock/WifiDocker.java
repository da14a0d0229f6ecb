/*
 * Keeps one Wi-Fi dock object per application package and sends pairing, add-network and
 * pair-screen requests to the device through the master controller. Static maps cache the docks
 * and their per-name port and Ethernet channel objects. Pairing is asynchronous: pair saves and
 * installs an OnPairResultListener, keeps its ID in mOnPairListenerID and sends the request. The
 * listener later removes that registration through the dock's stopLocal and then reports the
 * result. The other two requests are synchronous and go through DockRequest.interact.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.DeviceKeys;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 功能说明：wifi方式连接设备
 */

public class WifiDocker extends Docker {

    private static final Logger logger = Logger.getLogger(WifiDocker.class);

    /**
     * These maps are shared by all packages; each lookup also synchronizes on its map, so the
     * contains-then-put step cannot create two objects for one key.
     */
    private static Map<String, WifiDocker> DOCKERS = new ConcurrentHashMap<>();
    private static Map<String, DockPort> SERIAL_PORTS = new ConcurrentHashMap<>();
    private static Map<String, DockEthernet> ETHERNET_PORTS = new ConcurrentHashMap<>();
    /**
     * 配对的请求码
     */
    private static final int DOCKER_PAIR = 3;

    private static final int DOCKER_ADD_NETWORK = 4;

    private static final int DOCKER_CALL_PAIR_ACTIVITY = 5;

    /**
     * 主控制器
     */
    private MasterController mMCtrl;
    /**
     * ID returned by ServiceVariable.saveListener for the current pair listener; pair and
     * stopLocal use it to find the pending registration under this dock's package name.
     */
    private int mOnPairListenerID;

    /**
     * While started, a listener is bound to one dock; pair sets the started flag and the device,
     * and onListened and onDetached clear the flag.
     */
    public static abstract class OnPairResultListener extends RemoteListener{
        static final int ID = EventCode.EVENT_DOCKER_PAIR;

        private boolean isStarted;
        private WifiDocker device;


        @Override
        public final int getEventId() {
            return ID;
        }

        /**
         * 配对成功回调
         */
        public abstract void onPaired();

        /**
         * 配对失败
         *
         * @param errCode 异常错误码
         */
        public abstract void onError(int errCode);

        @Override
        public void onCrash() {
            // A crash is reported as onError(1), the same code used for an empty reply.
            onError(1);
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        @Override
        protected final void onListened(Parcel reply) {
            // Cleanup runs before onPaired or onError, so the dock's pair registration is released
            // before user code runs.
            stopLocal();
            if (reply.dataAvail() == 0) {
                logger.error("# OnPairResultListener | onListened | reply data error!");
                onError(1);
                return;
            }
            // 0 means paired; any other value, for example 2, is passed unchanged as onError(2).
            int res = reply.readInt();

            if (res == 0) {
                onPaired();
            } else {
                onError(res);
            }
        }

        private void stopLocal() {
            WifiDocker device = this.device;
            synchronized (this) {
                setStarted(false);
            }
            device.stopLocal();
        }

        WifiDocker getDevice() {
            return device;
        }

        void setDevice(WifiDocker device) {
            this.device = device;
        }

        public boolean isStarted() {
            return isStarted;
        }

        public void setStarted(boolean started) {
            isStarted = started;
        }

    }


    public static WifiDocker getInstance() {
        return getInstance(MasterController.getInstance().getDefaultAppName());
    }

    /**
     * 获取{@link WifiDocker}对应设备的单例
     *
     * @param packageName 申请设备的应用包名
     * @return 操作的设备
     */
    public static WifiDocker getInstance(String packageName) {
        Precondition.checkNotEmpty(packageName);
        WifiDocker dock = null;
        synchronized (DOCKERS) {
            // The key combines the package name with DOCKER_WIFI, so repeated calls with one
            // package name return the same dock.
            String key = DeviceKeys.createKey(packageName, DOCKER_WIFI);
            if (!DOCKERS.containsKey(key)) {
                dock = new WifiDocker(packageName, DOCKER_WIFI);
                DOCKERS.put(key, dock);
            } else {
                dock = DOCKERS.get(key);
            }
        }
        return dock;
    }

    private WifiDocker(String packageName, String device) {
        super(packageName, device);
        mMCtrl = MasterController.getInstance();
    }

    /**
     * 设备配对，上一次配对未完成时不能再次调用
     *
     * @param listener 监听配对结果
     */
    public synchronized void pair(OnPairResultListener listener) {
        Precondition.checkNotNull(listener);

        // A listener still saved under mOnPairListenerID means the last pairing is pending; the
        // new listener gets onError(1) instead of an exception.
        if (ServiceVariable.getListener(packageName, mOnPairListenerID) != null) {
            logger.error("### pair has not finished! ###");
            listener.onError(1);
            return;
        }

        synchronized (listener) {
            // A started listener may be reused only with this same dock; binding it to another
            // dock while started throws.
            if (listener.isStarted() && listener.getDevice() != this) {
                throw new IllegalArgumentException("one listener cannot be used to listen two devices!");
            }
            listener.setDevice(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        // The ID is stored before sending, so stopLocal can find the registration whether the
        // request fails here or the reply arrives later.
        mOnPairListenerID = ServiceVariable.saveListener(packageName, listener);

        Parcel data = Parcel.obtain();
        try {
            // Payload: request code 3, then the GBK dock name; the reply goes to the listener, not
            // to the caller.
            data.writeInt(DOCKER_PAIR);
            data.writeByteArray(StringUtil.getGBK(dockerName));
            mMCtrl.installListener(packageName, listener);
            mMCtrl.request(packageName, 5120, data, listener);
        } catch (RequestException e) {
            e.printStackTrace();
            // A failed request reports code 1 and removes the listener, so pair() can be retried.
            stopLocal();
            listener.onError(1);
        } finally {
            data.recycle();
        }
    }

    /**
     * 调起配对界面
     *
     * @return 0：成功；其他值：失败
     */
    public int callPairActivity() {
        // Writes no parameters, so the request holds only code 5 and the dock name.
        DockRequest request = new DockRequest(packageName, dockerName) {
        };
        return request.interact(DOCKER_CALL_PAIR_ACTIVITY);
    }

    /**
     * 添加设备待连接的wifi
     *
     * @param serialNumber 以GBK编码发送给设备的参数
     * @return 0：添加wifi成功；其他值：失败
     */
    public int addNetwork(String serialNumber) {
        DockRequest request = new DockRequest(packageName, dockerName) {
            @Override
            void writeParams(Parcel out) {
                // serialNumber follows code 4 and the dock name as GBK bytes.
                out.writeByteArray(StringUtil.getGBK(serialNumber));
            }
        };
        return request.interact(DOCKER_ADD_NETWORK);
    }

    /**
     * 获取或者创建一个与设备通信的串口。同一名称每次调用可获取得到相同的串口。
     *
     * @return 串口设备
     */
    public DockPort getDockPort(String name) {
        Precondition.checkNotEmpty(name);

        synchronized (SERIAL_PORTS) {
            DockPort dockSerialPort;
            // The key adds the channel name, so one name always returns the same DockPort for this
            // package and dock; getDockEthernet uses a separate map, so one name can map to both
            // kinds.
            String k = DeviceKeys.createKey(packageName, dockerName, name);
            if (SERIAL_PORTS.containsKey(k)) {
                dockSerialPort = SERIAL_PORTS.get(k);
            } else {
                dockSerialPort = new DockPort(this.packageName, this.dockerName, name);
                SERIAL_PORTS.put(k, dockSerialPort);
            }
            return dockSerialPort;
        }
    }

    public DockEthernet getDockEthernet(String name) {
        Precondition.checkNotEmpty(name);

        synchronized (ETHERNET_PORTS) {
            DockEthernet dockEthernetPort;
            String k = DeviceKeys.createKey(packageName, dockerName, name);
            if (ETHERNET_PORTS.containsKey(k)) {
                dockEthernetPort = ETHERNET_PORTS.get(k);
            } else {
                dockEthernetPort = new DockEthernet(this.packageName, this.dockerName, name);
                ETHERNET_PORTS.put(k, dockEthernetPort);
            }
            return dockEthernetPort;
        }
    }

    private synchronized boolean stopLocal() {
        // A null ID means nothing is saved, so the method returns false and uninstalls nothing.
        Integer id = ServiceVariable.removeListener(packageName, mOnPairListenerID);
        if (id == null) {
            return false;
        } else {
            mMCtrl.uninstallListener(packageName, id);
            return true;
        }
    }

}
