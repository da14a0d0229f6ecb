package sunrise.api;

/**
 * 阅读器方式
 *
 */
 public enum ReaderType{
/**手机NFC方式*/
NFC,
/**手机otg方式*/
OTG,
/**一体机方式*/
POS,
/**串口方式*/
SERIAL_PORT,
/**蓝牙方式*/
BLUETOOTH;
}
