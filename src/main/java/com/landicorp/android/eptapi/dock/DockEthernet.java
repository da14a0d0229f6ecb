/*
 * DockEthernet controls one Ethernet port on a dock. open() and close() are blocking DockRequest
 * calls. getEthernetInfo and setEthernetInfo are asynchronous: each saves its listener under an id
 * in ServiceVariable, installs it on the master controller, and sends a request parcel. When the
 * reply arrives, the listener's onListened first clears its started flag, then removes and
 * uninstalls itself through the device, and finally reports onSuccess or onError. Only one get and
 * one set may be pending at a time for each device instance. A second call while one is still
 * registered fails at once with ERROR_FAIL.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.listener.EventCode;
import com.landicorp.android.eptapi.listener.RemoteListener;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.service.ServiceVariable;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

public class DockEthernet {
    public final static int ERROR_NONE = 0;

    public final static int ERROR_FAIL = 1;

    public final static int ERROR_DEVICE_USED = 137;

    public final static int ERROR_TIMEOUT = 138;

    public final static int ERROR_PARAM = 139;

    public final static int ERROR_DEVICE_DISABLE = 141;

    public final static int ERROR_SERVER_NOT_EXIST = 165;

    public final static int ERROR_STATUS_ERROR = 167;

    public final static int ERROR_COMM = 193;

    public final static int ERROR_RECONNECT_TIMEOUT = 194;

    static final Logger logger = Logger.getLogger(DockEthernet.class);

    private String packageName;
    private String dockerName;
    private String portName;
    private MasterController mMCtl = MasterController.getInstance();

    /**
     * Ids returned by ServiceVariable.saveListener. They are used to check whether a request is
     * pending and to remove that listener later.
     */
    private int mOnSetListenerId;
    private int mOnGetListenerId;

    DockEthernet(String packageName, String dockerName, String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    public int close() {
        // Drops any pending get/set listener registrations before asking the service to close the
        // port.
        stopLocal();
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
            }
        };
        return task.interact(Docker.DOCKER_ETH_CLOSE);
    }

    public void getEthernetInfo(GetEthernetInfoListener listener) {
        Precondition.checkNotNull(listener);
        // A listener still registered under the last id means the previous get has not been
        // answered or cleaned up yet.
        if (ServiceVariable.getListener(packageName, mOnGetListenerId) != null) {
            logger.error("### getEthernetInfo has not finished! ###");
            listener.onError(ERROR_FAIL);
            return;
        }
        // The lock on the listener makes the started check and the binding atomic. A listener may
        // be reused for the same device, but a started listener bound to another device is
        // rejected.
        synchronized (listener) {
            if (listener.isStarted() && listener.getDevice() != this) {
                throw new IllegalArgumentException(
                        "one listener cannot be used to listen two devices!");
            }
            listener.setDevice(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        mOnGetListenerId = ServiceVariable.saveListener(packageName, listener);
        Parcel data = Parcel.obtain();
        try {
            // The parcel carries the command code, then the docker name and the port name as GBK
            // bytes. setEthernetInfo writes the same layout and adds the info bytes.
            data.writeInt(Docker.DOCKER_ETH_GET_NETWORK_INFO);
            data.writeByteArray(StringUtil.getGBK(dockerName));
            data.writeByteArray(StringUtil.getGBK(portName));
            mMCtl.installListener(packageName, listener);
            mMCtl.request(packageName, 5120, data, listener);
        } catch (RequestException e) {
            e.printStackTrace();
            stopGetInfoLocal();
            listener.onError(ERROR_FAIL);
        } finally {
            data.recycle();
        }
    }

    public int open() {
        // Unlike close(), open() does not touch the pending listener registrations.
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
            }
        };
        return task.interact(Docker.DOCKER_ETH_OPEN);
    }

    public void setEthernetInfo(EthernetInfo info, SetEthernetInfoListener listener) {
        Precondition.checkNotNull(info);
        Precondition.checkNotNull(listener);
        if (ServiceVariable.getListener(packageName, mOnSetListenerId) != null) {
            logger.error("### setEthernetInfo has not finished! ###");
            listener.onError(ERROR_FAIL);
            return;
        }
        synchronized (listener) {
            if (listener.isStarted() && listener.getDevice() != this) {
                throw new IllegalArgumentException(
                        "one listener cannot be used to listen two devices!");
            }
            listener.setDevice(this);
            listener.setStarted(true);
            listener.setPackageName(packageName);
        }
        mOnSetListenerId = ServiceVariable.saveListener(packageName, listener);
        Parcel data = Parcel.obtain();
        try {
            data.writeInt(Docker.DOCKER_ETH_SET_NETWORK_INFO);
            data.writeByteArray(StringUtil.getGBK(dockerName));
            data.writeByteArray(StringUtil.getGBK(portName));
            // The info is sent in the binary form produced by its toBinary.
            data.writeByteArray(info.toBinary());
            mMCtl.installListener(packageName, listener);
            mMCtl.request(packageName, 5120, data, listener);
        } catch (RequestException e) {
            e.printStackTrace();
            stopSetInfoLocal();
            listener.onError(ERROR_FAIL);
        } finally {
            data.recycle();
        }
    }

    private void stopLocal() {
        stopSetInfoLocal();
        stopGetInfoLocal();
    }

    private void stopGetInfoLocal() {
        // Only a non-null result from removeListener is passed on to uninstallListener.
        Integer listenerId = ServiceVariable.removeListener(packageName, mOnGetListenerId);
        if (listenerId != null)
            mMCtl.uninstallListener(packageName, listenerId);
    }

    private void stopSetInfoLocal() {
        Integer listenerId = ServiceVariable.removeListener(packageName, mOnSetListenerId);
        if (listenerId != null)
            mMCtl.uninstallListener(packageName, listenerId);
    }

    public static abstract class SetEthernetInfoListener extends RemoteListener {
        static final int ID = EventCode.EVENT_DOCKER_ETH_SET_INFO;

        private boolean isStarted;
        private DockEthernet device;

        DockEthernet getDevice() {
            return device;
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        public boolean isStarted() {
            return isStarted;
        }

        @Override
        public void onCrash() {
            // A crash of the remote side is reported as a plain ERROR_FAIL.
            onError(ERROR_FAIL);
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        public abstract void onError(int errorCode);

        @Override
        protected final void onListened(Parcel reply) {
            // Cleanup happens before the reply is examined, so a new setEthernetInfo may be issued
            // from inside onSuccess or onError.
            stopLocal();
            // An empty reply has no error code to read and is treated as a failure.
            if (reply.dataAvail() == 0) {
                DockEthernet.logger.error("# SetEthernetInfoListener | onListened | reply data error!");
                onError(ERROR_FAIL);
                return;
            }
            int errorCode = reply.readInt();
            if (errorCode == DockEthernet.ERROR_NONE) {
                onSuccess();
            } else {
                onError(errorCode);
            }
        }

        public abstract void onSuccess();

        void setDevice(DockEthernet device) {
            this.device = device;
        }

        public void setStarted(boolean isStarted) {
            this.isStarted = isStarted;
        }

        /**
         * Relies on setDevice having run in setEthernetInfo before any reply can reach this
         * listener.
         */
        private void stopLocal() {
            synchronized (this) {
                setStarted(false);
            }
            device.stopSetInfoLocal();
        }
    }

    public static abstract class GetEthernetInfoListener extends RemoteListener {
        static final int ID = EventCode.EVENT_DOCKER_ETH_GET_INFO;

        private boolean isStarted;
        private DockEthernet device;

        DockEthernet getDevice() {
            return device;
        }

        @Override
        public final int getEventId() {
            return ID;
        }

        public boolean isStarted() {
            return isStarted;
        }

        @Override
        public void onCrash() {
            onError(ERROR_FAIL);
        }

        @Override
        public void onDetached() {
            synchronized (this) {
                setStarted(false);
            }
        }

        public abstract void onError(int errorCode);

        @Override
        protected final void onListened(Parcel reply) {
            stopLocal();
            if (reply.dataAvail() == 0) {
                DockEthernet.logger.error("# GetEthernetInfoListener | onListened | reply data error!");
                onError(ERROR_FAIL);
                return;
            }

            int errorCode = reply.readInt();
            if (errorCode == DockEthernet.ERROR_NONE) {
                // An absent byte array still yields a success, carrying a default EthernetInfo
                // whose fields were never filled.
                byte[] buffer = reply.createByteArray();
                EthernetInfo info = new EthernetInfo();
                if (buffer != null) {
                    info.fromBinary(buffer);
                }
                onSuccess(info);
            } else {
                onError(errorCode);
            }
        }

        public abstract void onSuccess(EthernetInfo info);

        void setDevice(DockEthernet device) {
            this.device = device;
        }

        public void setStarted(boolean isStarted) {
            this.isStarted = isStarted;
        }

        private void stopLocal() {
            synchronized (this) {
                setStarted(false);
            }
            device.stopGetInfoLocal();
        }
    }
}
