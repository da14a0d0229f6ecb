/*
 * Sends one synchronous request to a connected device through the master controller. interact
 * writes a request id and the GBK device name, lets a subclass append parameters, sends the
 * request, and hands the reply to the subclass only when the leading result code is 0.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.StringUtil;

/**
 * 与连接设备的一次同步请求，子类可写入参数、读取应答
 */
abstract class DockRequest {

    static final Logger logger = Logger.getLogger(DockRequest.class);
    private String packageName;
    private String dockerName;
    private MasterController controller;

    public DockRequest(String packageName, String dockerName) {
        controller = MasterController.getInstance();
        this.packageName = packageName;
        this.dockerName = dockerName;
    }

    public final int interact(int id) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInt(id);
            data.writeByteArray(StringUtil.getGBK(dockerName));
            writeParams(data);
            controller.request(packageName, 5120, data, reply);
            // An empty reply returns 1, and so does a RequestException, so a caller cannot tell
            // these local failures from a device result of 1.
            if (reply.dataAvail() == 0) {
                logger.error("# interact | reply data size error!");
                return 1;
            }
            int res = reply.readInt();
            if (res == 0) {
                readReply(reply);
            }
            return res;
        } catch (RequestException e) {
            e.printStackTrace();
            return 1;
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    /**
     * Runs after the id and name are written, so subclass parameters always follow that header;
     * the default adds nothing.
     */
    void writeParams(Parcel out) {
    }

    void readReply(Parcel in) {
    }

}
