/*
 * Declares the same card-reader calls as the OTG interface, except that registration takes a path
 * and a baud rate.
 */
package sunrise.serialport;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * 串口读卡接口
 */
public interface ISRSerialPortCardReader {
    void readCard();

    IdentityCardZ readCardSync();

    int readSimICCID(byte[] iccid);

    boolean registerReader(String path, int baudrate);

    void setTheServer(String addr, int port, String addr2, int port2);

    boolean writeSimCard(String imsi, String msgNumber);
}
