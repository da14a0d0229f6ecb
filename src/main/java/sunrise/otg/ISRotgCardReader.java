/*
 * Declares the calls of a card reader attached over OTG: card reads, SIM ICCID read and write,
 * registration, and two server addresses.
 */
package sunrise.otg;

import com.renletro.icardreader.model.IdentityCardZ;

/**
 * OTG 读卡接口
 */
public interface ISRotgCardReader {
    void readCard();

    IdentityCardZ readCardSync();

    int readSimICCID(byte[] iccid);

    boolean registerOTGCard();

    void setTheServer(String addr, int port, String addr2, int port2);

    boolean writeSimCard(String imsi, String msgNumber);
}
