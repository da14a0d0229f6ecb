package sunrise;

/**
 * 阅读器设备信息: the OTG reader fills deviceId/deviceType, the Bluetooth reader readerId/type/hardwareVersion,
 * the serial reader readerId/connectType.
 */
public class DeviceInfo2 {
    /**
     * Fields a reader does not fill stay null or 0.
     */
    public byte[] deviceId;
    public int deviceType;
    public byte[] readerId;
    public int type;
    public int connectType;
    public String hardwareVersion;
}
