/*
 * DockPort drives one virtual serial port on a dock. Each public method turns into a DockRequest:
 * the port name goes first as GBK bytes, then the method's own parameters, and the call returns
 * the service's error code. A volatile isOpen flag tracks the local state. It is set only by a
 * successful open and cleared only by a successful close. Every other operation returns
 * ERROR_FAIL, or true for isBufferEmpty, without contacting the service while the flag is false.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;
import com.landicorp.android.eptapi.utils.StringUtil;

public class DockPort {
    /**
     * These are codes passed to the service, not bit rates. They are not in numeric order;
     * BPS_38400 is 10, after BPS_115200.
     */
    public final static int BPS_1200 = 1;
    public final static int BPS_2400 = 2;
    public final static int BPS_4800 = 3;
    public final static int BPS_9600 = 4;
    public final static int BPS_19200 = 7;
    public final static int BPS_57600 = 8;
    public final static int BPS_115200 = 9;
    public final static int BPS_38400 = 10;
    public static final int DBS_7 = 7;
    public static final int DBS_8 = 8;
    public final static int PAR_NONE = 78;
    public final static int PAR_ODD = 79;
    public final static int PAR_EVEN = 69;

    public final static int ERROR_NONE = 0;

    public final static int ERROR_FAIL = 1;

    public final static int ERROR_DEVICE_USED = 137;

    public final static int ERROR_TIMEOUT = 138;

    public final static int ERROR_PARAM = 139;

    public final static int ERROR_DEVICE_DISABLE = 141;

    public final static int ERROR_SERVER_NOT_EXIST = 165;

    public final static int ERROR_STATUS_ERROR = 167;

    public final static int ERROR_INIT = 176;

    public final static int ERROR_COMM = 177;

    static final Logger logger = Logger.getLogger(DockPort.class);
    private String packageName;
    private String dockerName;
    private String portName;
    private volatile boolean isOpen;
    private MasterController mMCtl = MasterController.getInstance();

    DockPort(String packageName, String dockerName, String portName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
        this.portName = portName;
    }

    public int clearBuffer() {
        // A closed port is refused locally, without sending a request.
        if (!isOpen)
            return ERROR_FAIL;
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
            }
        };
        return task.interact(Docker.DOCKER_VSP_CLEAR_BUFFER);
    }

    public int close() {
        if (!isOpen)
            return ERROR_FAIL;
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
            }
        };
        int errCode = task.interact(Docker.DOCKER_VSP_CLOSE);
        // If the close fails, the port is still considered open, so it can be retried.
        if (errCode == ERROR_NONE)
            isOpen = false;
        return errCode;
    }

    public boolean isBufferEmpty() {
        if (!isOpen)
            return true;
        final IntegerBuffer buffer = new IntegerBuffer();
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
            }

            @Override
            protected void readReply(Parcel reply) {
                buffer.setData(reply.readInt());
            }
        };
        // Returns false only when the request succeeds and the reply integer is 0. Any other
        // reply, a failed request or a closed port gives true. For example, a reply of 5 returns
        // true and a reply of 0 returns false.
        if (task.interact(Docker.DOCKER_VSP_IS_BUFFER_EMPTY) == ERROR_NONE
                && buffer.getData() == 0)
            return false;
        return true;
    }

    public int open(final int baudRate, final int dataBits,
                    final int parity) {
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
                data.writeInt(baudRate);
                data.writeInt(dataBits);
                data.writeInt(parity);
            }
        };
        // open() has no isOpen guard, and a failed open marks the port closed even if it was open
        // before.
        int errCode = task.interact(Docker.DOCKER_VSP_OPEN);
        isOpen = errCode == ERROR_NONE;
        return errCode;
    }

    public int read(final int expectedLen, final BytesBuffer buffer,
                          final int timeout) {
        // The argument checks run before the open check, so bad values throw even on a closed
        // port.
        Precondition.checkArgument(expectedLen >= 0,
                "expectedLen can't be negative!");
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (!isOpen)
            return ERROR_FAIL;
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                data.writeByteArray(StringUtil.getGBK(portName));
                data.writeInt(expectedLen);
                data.writeInt(timeout);
            }

            @Override
            protected void readReply(Parcel reply) {
                // The caller's buffer is left unchanged when it is null or the reply carries no
                // data.
                if (buffer != null && reply.dataAvail() > 0) {
                    buffer.setData(reply.createByteArray());
                }
            }
        };

        return task.interact(Docker.DOCKER_VSP_READ);
    }

    public int updateConfig(final int baudRate, final int dataBits,
                            final int parity) {
        if (!isOpen)
            return ERROR_FAIL;
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel data) {
                // Same parameter order as open(): baud code, data bits, parity code.
                data.writeByteArray(StringUtil.getGBK(portName));
                data.writeInt(baudRate);
                data.writeInt(dataBits);
                data.writeInt(parity);
            }
        };
        return task.interact(Docker.DOCKER_VSP_UPDATE_CONFIG);
    }

    public int write(final byte[] data, final int timeout) {
        Precondition.checkArgument(timeout >= 0, "timeout can't be negative!");
        if (!isOpen)
            return ERROR_FAIL;
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            protected void writeParams(Parcel parcel) {
                parcel.writeByteArray(StringUtil.getGBK(portName));
                // The data array is written as given; a null array is passed on to writeByteArray.
                parcel.writeByteArray(data);
                parcel.writeInt(timeout);
            }
        };
        return task.interact(Docker.DOCKER_VSP_WRITE);
    }
}
