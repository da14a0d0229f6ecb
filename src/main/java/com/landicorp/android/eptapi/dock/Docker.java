/*
 * Docker is the base for dock types, such as BTDocker. It holds the package and docker names that
 * each request is sent under. It also defines the error and status codes and the package-private
 * command numbers that DockPort and DockEthernet pass to DockRequest.interact. getDockStatus is
 * the only request made at this level.
 */
package com.landicorp.android.eptapi.dock;

import android.os.Parcel;

import com.landicorp.android.eptapi.log.Logger;
import com.landicorp.android.eptapi.service.MasterController;
import com.landicorp.android.eptapi.utils.IntegerBuffer;
import com.landicorp.android.eptapi.utils.Precondition;

public abstract class Docker {
    public final static int ERROR_NONE = 0;

    public final static int ERROR_FAIL = 1;

    public final static int ERROR_DEVICE_USED = 137;

    public final static int ERROR_TIMEOUT = 138;

    public final static int ERROR_PARAM = 139;

    public final static int ERROR_DEVICE_DISABLE = 141;

    public final static int ERROR_SERVER_NOT_EXIST = 165;
    public final static int ERROR_COMM_ERROR = 166;

    public final static int ERROR_STATUS_ERROR = 167;
    public final static int ERROR_RECONNECT_TIMEOUT = 168;

    public final static String BASECOM0 = "BASECOM0";

    public final static String BASEUSBCOM1 = "BASEUSBCOM1";

    public final static String BASEUSBCOM2 = "BASEUSBCOM2";

    public final static String BASEUSBD = "BASEUSBD";

    public static final int STATUS_OTHER = 160;

    public static final int STATUS_CHANNEL_NOT_OPENED = 161;

    public static final int STATUS_UNPAIRED = 162;

    public static final int STATUS_PAIRED = 163;

    public static final int STATUS_CHANNEL_CONNECTED = 164;

    /**
     * Serial-port commands occupy 256 to 262, from open up to update-config.
     */
    private static final int DOCKER_VSP_OFFSET = 256;
    static final int DOCKER_VSP_OPEN = DOCKER_VSP_OFFSET;
    static final int DOCKER_VSP_CLOSE = DOCKER_VSP_OFFSET + 1;
    static final int DOCKER_VSP_WRITE = DOCKER_VSP_OFFSET + 2;
    static final int DOCKER_VSP_READ = DOCKER_VSP_OFFSET + 3;
    static final int DOCKER_VSP_IS_BUFFER_EMPTY = DOCKER_VSP_OFFSET + 4;
    static final int DOCKER_VSP_CLEAR_BUFFER = DOCKER_VSP_OFFSET + 5;
    static final int DOCKER_VSP_UPDATE_CONFIG = DOCKER_VSP_OFFSET + 6;
    /**
     * Ethernet commands are 512 for open, 513 for close, 516 for set info and 517 for get info.
     */
    private static final int DOCKER_ETH_OFFSET = 512;
    static final int DOCKER_ETH_OPEN = DOCKER_ETH_OFFSET;
    static final int DOCKER_ETH_CLOSE = DOCKER_ETH_OFFSET + 1;
    static final int DOCKER_ETH_SET_NETWORK_INFO = DOCKER_ETH_OFFSET + 4;
    static final int DOCKER_ETH_GET_NETWORK_INFO = DOCKER_ETH_OFFSET + 5;
    private static final Logger logger = Logger.getLogger(Docker.class);
    /**
     * Subclasses use these names as request targets and as parts of their cache keys.
     */
    protected String packageName;
    protected String dockerName;
    private static final int DOCKER_GET_ALL_DOCKER_INFOS = 1;
    private static final int DOCKER_GET_DOCKER_STATUS = 2;
    private MasterController mMCtrl = MasterController.getInstance();

    Docker(String packageName, String dockerName) {
        this.packageName = packageName;
        this.dockerName = dockerName;
    }

    /**
     * Returns the interact result. The status is written only when the reply carries data, so on
     * an empty reply the caller's buffer keeps its previous value.
     */
    public int getDockStatus(final IntegerBuffer status) {
        Precondition.checkNotNull(status);
        DockRequest task = new DockRequest(packageName, dockerName) {
            @Override
            void readReply(Parcel reply) {
                if (reply.dataAvail() > 0) {
                    status.setData(reply.readInt());
                }
            }
        };
        return task.interact(Docker.DOCKER_GET_DOCKER_STATUS);
    }

    static final String DOCKER_WIFI = "WIFI";
    public final static String ETH = "ETH";
    static final String DOCKER_BT = "BT";
}
