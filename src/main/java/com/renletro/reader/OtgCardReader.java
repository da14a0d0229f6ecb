/*
 * Drives a USB card reader over two interrupt endpoints. findAndOpenDevice picks the first
 * supported attached device and either requests permission or opens it; openReader then stores the
 * connection and endpoints that every transfer uses. ApduCommand requests go out as 64-byte
 * packets through exchange and sendPacket, and replies are reassembled by receiveFrame. Raw byte
 * commands are read back by receiveResponseBytes instead. readHardwareVersion sets
 * protocolVersion, and that value picks the command codes for the boot-mode, write, verify and
 * exit methods that updateFirmware's FirmwareUpdater receives through IUpdatable.
 */
package com.renletro.reader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.renletro.cu.ApduCommand;
import com.renletro.crypto.DesCipher;
import com.renletro.cv.ByteUtil;
import com.renletro.reader.update.FirmwareUpdater;
import com.renletro.reader.update.IUpdatable;
import com.renletro.reader.update.IUpdateProgressListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

public class OtgCardReader implements IUpdatable{
	/**
	 * Last value passed to setState; stateListener is told of each change when one is set.
	 */
	private int state = 0;
	private UsbManager _usbManager = null;
	private UsbDeviceConnection _connection = null;
	/**
	 * Interrupt IN and OUT endpoints chosen by openReader. They are null before a device is opened
	 * and again after disconnect.
	 */
	private UsbEndpoint _inEndipoint = null;
	private UsbEndpoint _outEndipoint = null;
	private Context context = null;
	private final static byte bootKey[] = {  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private final byte rstKey[] = {  0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
		0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	private PendingIntent mPermissionIntent;
	/**
	 * Set in findAndOpenDevice from the product id: 1 or 2 for those ids, 0 for any other.
	 * isInBootMode treats 1 as boot mode under protocol version 1.
	 */
	private int readerType;
	private IUpdateProgressListener progressListener;
	
	/**
	 * Starts at 1. readHardwareVersion overwrites it with 0 when the 0x43 probe returns status 0
	 * and with 1 otherwise, and the boot and update methods branch on it.
	 */
	private int protocolVersion = 1;

	
	private ReaderStateListener stateListener;
	/**
	 * Timeout of each IN transfer. transmit sets it to 5000 and transmitShort to 1500 before
	 * exchanging, and sendRawCommand reuses whichever value was set last.
	 */
	private int timeoutMs = 5000;
	
	public OtgCardReader(Context context){
		this.context = context;
	}
	
	/**
	 * Examines only interface 0 and its first two endpoints. An endpoint is kept only if it uses
	 * interrupt transfers, and its direction decides whether it becomes IN or OUT. The device is
	 * opened and the interface force-claimed only once both directions are filled. If opening or
	 * claiming fails, _connection is cleared and false is returned.
	 */
	private boolean openReader(UsbDevice usbDevice){
		
		UsbInterface usbInterface = usbDevice.getInterface(0);
		UsbEndpoint endpoint0 = usbInterface.getEndpoint(0);
		UsbEndpoint endpoint1 = usbInterface.getEndpoint(1);
		
		if(endpoint0!=null&&endpoint1!=null){
			if (endpoint0.getType()==UsbConstants.USB_ENDPOINT_XFER_INT) {
				
				if (endpoint0.getDirection()==UsbConstants.USB_DIR_IN) {
					_inEndipoint=endpoint0;
				}
				if (endpoint0.getDirection()==UsbConstants.USB_DIR_OUT) {
					_outEndipoint=endpoint0;
				}
			}
			if (endpoint1.getType()==UsbConstants.USB_ENDPOINT_XFER_INT) {
				
				if (endpoint1.getDirection()==UsbConstants.USB_DIR_IN) {
					_inEndipoint=endpoint1;
				}else if(endpoint1.getDirection()==UsbConstants.USB_DIR_OUT) {
					_outEndipoint=endpoint1;
				}
			}
			if (_inEndipoint!=null&&_outEndipoint!=null) {
				if (usbDevice==null) {
					return false;
				}
				UsbDeviceConnection connection = _usbManager.openDevice(usbDevice);
				if (connection != null && connection.claimInterface(usbInterface, true)) {
					Logger2.debug("hidreader", "openReader SUCCESS");
					_connection=connection;
					return true;
				}
				Logger2.debug("hidreader", "openReader FAIL");
				_connection=null;
			}
		}
		return false;
	}
	
	/**
	 * Writes data as 64-byte OUT transfers with a 100 ms timeout and returns 0 on success or -1 on
	 * failure. Data shorter than 64 bytes is zero-padded into one packet that must transfer all 64
	 * bytes. Longer data, including the exact 64-byte chunks that exchange passes, goes through
	 * the loop, where any positive transfer count is accepted.
	 */
	private int sendPacket(byte[] data) {
		Logger2.debug("OTGCardReader", "send to reader:"
				+ ByteUtil.toHexString(data, 0, 0, data.length));
		byte[] buffer = new byte[64];
		int left = data.length;
		if (_connection == null) {
			return -1;
		}
		if (data.length < 64) {
			System.arraycopy(data, 0, buffer, 0, data.length);
			int stat = _connection.bulkTransfer(_outEndipoint, buffer, 64, 100);
			if (stat != 64)
				return -1;
		} else {
			int offset = 0;
			while (offset < data.length) {
				if (left < 64)
					System.arraycopy(data, offset, buffer, 0, left);
				else
					System.arraycopy(data, offset, buffer, 0, 64);
				if(_connection==null){
					return -1;
				}
				int stat = _connection.bulkTransfer(_outEndipoint, buffer, 64, 100);
				if (stat <= 0)
					return -1;
				offset += 64;
				left -= 64;
			}
		}
		return 0;
	}

	/**
	 * Returns null if the command carries a non-zero status, if no reply frame arrives, or on
	 * IOException; otherwise it returns the reply parsed into a new ApduCommand. An encoding over
	 * 64 bytes is cut into zero-padded 64-byte pieces, so 132 bytes go out as 64, 64 and 4 bytes
	 * padded to 64.
	 */
	private ApduCommand exchange(ApduCommand command) {

		try {
			if (command.getStatus() != 0)	//返回码必须为0
				return null;
			if (command.getBytes().length > 64) {
				int offset = 0;
				while (offset < command.getBytes().length) {
					byte[] temp = new byte[64];
					if (command.getBytes().length - offset < 64)
						System.arraycopy(command.getBytes(), offset, temp, 0, command
								.getBytes().length
								- offset);
					else
						System.arraycopy(command.getBytes(), offset, temp, 0, 64);
					sendPacket(temp);
					offset += 64;
				}
			} else {
				sendPacket(command.getBytes());
			}

			byte[] result = receiveFrame();
			if (result == null) {
				Logger2.debug("OTGCardReader", "recive from reader: null");
				return null;
			}
			ApduCommand _apdu = new ApduCommand();
			_apdu.parse(result);

			Logger2.debug("OTGCardReader", "recive from reader:"
					+ ByteUtil.toHexString(result, 0, 0, result.length));
			return _apdu;
		} catch (IOException e) {
			Logger2.debug("OTGCardReader", e.getMessage());
		}
		return null;
	}

	/**
	 * Polls the IN endpoint up to 10000 times until a transfer returns something other than 0,
	 * then requires that first packet to be a full 64 bytes. Any short later packet or a dropped
	 * connection also yields null.
	 */
	private byte[] receiveFrame() {
		int stat = 0;
		byte[] data = null;
		byte[] buffer = new byte[64];
		for (int k = 0; k < 10000; k++) {
			if(_connection==null){
				return null;
			}
			stat = _connection.bulkTransfer(_inEndipoint, buffer, 64, timeoutMs);
			if (stat != 0)
				break;
		}
		if (stat != 64) {
			return null;
		}

		// total frame length: little-endian length at bytes 2-3 plus 5
		int length = (buffer[2] & 0xFF) + ((buffer[3] & 0xFF) << 8) + 5;
		// Example: bytes 2-3 of 0x80 0x00 give 128 + 5 = 133 bytes, assembled as 64 + 64 + 5. A
		// computed length under 64 keeps only that prefix of the first packet.
		data = new byte[length];
		if(length<64){
			System.arraycopy(buffer, 0, data, 0, length);
			return data;
		}
		System.arraycopy(buffer, 0, data, 0, 64);

		int offset = 64;
		while (offset < length) {
			buffer = new byte[64];
			if(_connection==null){
				return null;
			}
			stat = _connection.bulkTransfer(_inEndipoint, buffer, 64, timeoutMs);
			if (stat != 64)
				return null;
			if (length - offset < 64)
				System.arraycopy(buffer, 0, data, offset, length - offset);
			else
				System.arraycopy(buffer, 0, data, offset, 64);
			offset += 64;
		}
		return data;
	}
	
	/**
	 * Uses the same packet loop as receiveFrame, but every failure returns a one-byte array
	 * holding 0 instead of null.
	 */
	private byte[] receiveResponseBytes() {
		int stat = 0;
		byte[] data = null;
		byte[] buffer = new byte[64];
		for (int k = 0; k < 10000; k++) {
			if(_connection==null){
				return new byte[1];
			}
			stat = _connection.bulkTransfer(_inEndipoint, buffer, 64, timeoutMs);
			if (stat != 0) {
				break;
			}
		}
		
		if (stat != 64) {
			return new byte[1];
		}

		// big-endian length at bytes 2-3
		int length = (buffer[3] & 0xFF) + ((buffer[2] & 0xFF) << 8);
		// No 5 is added here. Bytes 2-3 of 0x00 0x50 give 80 bytes: the first packet plus 16 bytes
		// of a second. A length of 0 yields an empty array.
		data = new byte[length];
		if(length<64){
			System.arraycopy(buffer, 0, data, 0, length);
			return data;
		}
		System.arraycopy(buffer, 0, data, 0, 64);

		
		int offset = 64;
		while (offset < length) {
			buffer = new byte[64];
			if(_connection==null){
				return new byte[1];
			}
			
			stat = _connection.bulkTransfer(_inEndipoint, buffer, 64, timeoutMs);
			
			if (stat != 64){
				return new byte[1];
			}
			if (length - offset < 64){
				System.arraycopy(buffer, 0, data, offset, length - offset);
			}
			else{
				System.arraycopy(buffer, 0, data, offset, 64);
			}
			
			offset += 64;
		}
		
		return data;
	}

	/**
	 * Status byte of the module probe (0x43), 0xFF when the reader does not answer.
	 */
	public byte getCardStatus() {
		// Sends the same 0x43 probe as readHardwareVersion but leaves protocolVersion unchanged.
		ApduCommand apdu = transmit(new ApduCommand().setCommand((byte)0x43).setStatus((byte)0x00).setTailByte((byte)0x43));
		return apdu == null ? (byte) 0xFF : apdu.getStatus();
	}

	public int getState() {
		return state;
	}

	public int updateFirmware(String fileName, IUpdateProgressListener listener) {
		FirmwareUpdater updater = new FirmwareUpdater(this, listener);
		return updater.update(fileName);
	}

	public ApduCommand transmit(ApduCommand apduCMD)
	{
		// Restores the 5 s timeout in case an earlier transmitShort lowered it.
		timeoutMs = 5000;
		return exchange(apduCMD);
	}

	public void setState(int state) {
		// The state is logged through DebugLog before it is stored, so the entry appears even when
		// no listener is set.
		DebugLog.log("READER_STATE:" + state);
		this.state = state;
		if (stateListener != null)
			stateListener.stateChanged(state);
	}

	@Override
	public void setProgressListener(IUpdateProgressListener listener) {
		this.progressListener = listener;
	}

	/**
	 * The first command must return status 0. The file is then sent in 128-byte blocks, and any
	 * non-zero block status or any exception returns false. Command codes are 0x22 and 0x23 under
	 * protocol version 1, and 0x37 and 0x36 otherwise.
	 */
	@Override
	public boolean writeFirmware(File file) {
		try {
			int APDU_CLC = 0;
			int APDU_INS = 0;
			if (protocolVersion == 1) {
				APDU_CLC = 0x22;
				APDU_INS = 0x23;
			} else {
				APDU_CLC = 0x37;
				APDU_INS = 0x36;
			}
			
			ApduCommand apduCMD = new ApduCommand().setCommand((byte) APDU_CLC);
			ApduCommand apdu = transmit(apduCMD);
			if(apdu==null||apdu.getStatus()!=0){
				Logger2.error("OTGCardReader", "清空内存失败");
				return false;
			}
			
			FileInputStream fin = new FileInputStream(file);
			// available() is taken as the whole file size and read in one call. A size that is not
			// a multiple of 128 is rejected, so 1000 bytes fails while 1024 gives 8 blocks.
			int num = fin.available();
			byte[] buffer = new byte[num];
			int ret = fin.read(buffer);
			if (ret <= 0)
				return false;
			fin.close();
			if (num % 128 != 0)
				return false;
			int update_count = num / 128;
			int pos = 0;
			int offset = 0;
			// each block: 4-byte little-endian offset followed by 128 data bytes
			byte[] data = new byte[128 + 4];
			// Block i = 2 carries offset 256 encoded as 00 01 00 00, followed by file bytes
			// 256-383.
			for (int i = 0; i < update_count; i++) {
				data[0] = (byte) ((offset >> 0) & 0xFF);
				data[1] = (byte) ((offset >> 8) & 0xFF);
				data[2] = (byte) ((offset >> 16) & 0xFF);
				data[3] = (byte) ((offset >> 24) & 0xFF);
				System.arraycopy(buffer, pos, data, 4, 128);
				pos += 128;
				offset += 128;
				ApduCommand _apdu = new ApduCommand().setCommand((byte) APDU_INS).setData(data);
				ApduCommand resp = transmit(_apdu);
				if (resp.getStatus() == 0) {
					if (progressListener != null) {
						// Progress is reported before the block is counted as done. For 8 blocks
						// this gives 0, 12, 25, 37, 50, 62, 75, 87, and the final 100 is sent
						// after the loop.
						progressListener.progress(i * 100 / update_count);
					}
				} else {
					return false;
				}
			}
			if (progressListener != null) {
				progressListener.progress(100);
			}
			return true;
		} catch (FileNotFoundException e) {
			Logger2.debug("OTGCardReader", "writeFirmware Exception", e);
		} catch (IOException e) {
			Logger2.debug("OTGCardReader", "writeFirmware Exception", e);
		} catch (Exception e) {
			Logger2.debug("OTGCardReader", "writeFirmware Exception", e);
		}
		return false;
	}

	/**
	 * Sends the raw bytes with no ApduCommand framing or status check and reads the reply using
	 * the current timeoutMs.
	 */
	public byte[] sendRawCommand(byte[] command) {
		try {
			sendPacket(command);
			byte[] result = receiveResponseBytes();
			if (result == null) {
				Logger2.error("OTGCardReader", "recive from reader fail: null");
				return null;
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public ApduCommand transmitShort(ApduCommand apduCMD)
	{
		// This timeout stays in effect for later sendRawCommand calls until transmit resets it.
		timeoutMs = 1500;
		return exchange(apduCMD);
	}

	/**
	 * Only drops the references. Each transfer method then sees a null connection and returns its
	 * failure value, and the UsbDeviceConnection itself is not closed here.
	 */
	public void disconnect() {
		_connection = null;
		_inEndipoint = null;
		_outEndipoint = null;
	}

	/**
	 * Acts only on the first device that isSupportedReader accepts. With permission, it records
	 * readerType and returns openReader's result. Without permission, it requests it through a
	 * broadcast PendingIntent and returns false, so a later call is needed once permission is
	 * granted.
	 */
	public boolean findAndOpenDevice(){
		try {
			_usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
			HashMap<String, UsbDevice> list = _usbManager.getDeviceList();
			Iterator<UsbDevice> iterator = list.values().iterator();
			while(iterator.hasNext()){
				UsbDevice device = iterator.next();
				if(isSupportedReader(device)){
					if(_usbManager.hasPermission(device)){
						if(device.getProductId()==1)
							readerType=1;
						else if(device.getProductId()==2)
							readerType = 2;
						else 
							readerType=0;
						return openReader(device);
					}else{
						mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(
								"android.hardware.usb.action.USB_DEVICE_ATTACHED"), PendingIntent.FLAG_IMMUTABLE);
						_usbManager.requestPermission(device, mPermissionIntent);
					}
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Accepts exactly five fixed vendor and product id pairs.
	 */
	private boolean isSupportedReader(UsbDevice device){
		
		if((device.getVendorId() == 8213 && device.getProductId() == 8))
			return true;
		if((device.getVendorId() == 8213 && device.getProductId() == 1))
			return true;
		if((device.getVendorId() == 13491 && device.getProductId() == 2))
			return true;
		if((device.getVendorId() == 13491 && device.getProductId() == 8))
			return true;
		if((device.getVendorId() == 8213 && device.getProductId() == 2))
			return true;
		return false;
	}
	
	/**
	 * Sends 0x91 with the short timeout and returns the whole encoded reply. A missing reply fails
	 * inside the try and ends with null.
	 */
	public byte[] readDeviceInfo() {

		try {
			ApduCommand apduCMD = new ApduCommand().setCommand((byte)0x91).setStatus((byte)0x00).setTailByte((byte)0x91);
			ApduCommand apdu= transmitShort(apduCMD);
			return apdu.getBytes();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public boolean connect() {
		
		return findAndOpenDevice();
	}

	/**
	 * Calls readHardwareVersion first, and that call also sets protocolVersion. Under version 0,
	 * boot mode means the reply text contains "BOOT" in any case. Under version 1, it depends only
	 * on readerType being 1.
	 */
	@Override
	public boolean isInBootMode() {
		try {
			String ver = readHardwareVersion();
			
			if(protocolVersion==0){
				Logger2.info("OTGCardReader", "readHardwareVersion: " + ver);
				if(StringUtil2.isEmpty(ver))
						return false;
					
					if (ver.toUpperCase().contains("BOOT")) {
						Logger2.info("OTGCardReader", "BootMode");
						return true;
					}
			}else{
				if(readerType==1){
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns null when there is no reply, an empty string when the reply has no data, or the data
	 * decoded with the platform default charset.
	 */
	public String readHardwareVersion()
	{
		ApduCommand apduCMD = new ApduCommand().setCommand((byte)0x43).setStatus((byte)0x00).setTailByte((byte)0x43);
		ApduCommand apdu= transmit(apduCMD);
		
		if(apdu==null){
			return null;
		}
		if(apdu.getStatus()==0){
			protocolVersion = 0;
		}else{
			protocolVersion = 1;
		}
		
		byte b[] = apdu.getData();
		if (b != null)
			return new String(b);
		return "";
	}
	/**
	 * Under protocol 0 this is a challenge exchange. The data from 0x42 is DES-encrypted with
	 * bootKey, and the result minus its first 4 bytes is sent with 0x33 (a 16-byte result sends 12
	 * bytes); both replies must have status 0. Under protocol 1 it sends 0xEE carrying rstKey and
	 * returns true without looking at the reply.
	 */
	@Override
	public boolean enterBootMode() {
		Logger2.info("OTGCardReader", "enterBootMode");
		if (protocolVersion == 0) {
			Logger2.info("OTGCardReader", "d");
			ApduCommand apduCMD = new ApduCommand().setCommand((byte)0x42);
			ApduCommand apdu = transmit(apduCMD);
			if (apdu == null || apdu.getStatus() != 0)
				return false;
			byte[] buffer = apdu.getData();
			DesCipher des = new DesCipher();
			byte[] data = des.encrypt(buffer, bootKey);
			Logger2.info("OTGCardReader", ByteUtil.toHexString(data, 0, 0, data.length));
			byte[] key = new byte[data.length - 4];
			System.arraycopy(data, 4, key, 0, key.length);
			apduCMD = new ApduCommand().setCommand((byte)0x33).setData(key);
			apdu = transmit(apduCMD);
			if (apdu == null || apdu.getStatus() != 0)
				return false;
			return true;
		} else {
			Logger2.info("OTGCardReader", "gd");
			ApduCommand apduCMD = new ApduCommand().setCommand((byte)0xEE).setStatus((byte)0x00).setTailByte((byte)0xEE);
			apduCMD.setData(rstKey);
			transmit(apduCMD);
			return true;
		}
	}
	/**
	 * Sends 0x35 under protocol 0 and 0x24 otherwise, and returns true only for a reply with
	 * status 0.
	 */
	@Override
	public boolean verifyFirmware() {
		ApduCommand apduCMD = null;
		if (protocolVersion == 0) {
			apduCMD = new ApduCommand().setCommand((byte)0x35);
		} else {
			apduCMD = new ApduCommand().setCommand((byte)0x24);
		}
		ApduCommand apdu = transmit(apduCMD);
		if (apdu == null || apdu.getStatus() != 0)
			return false;
		return true;
	}
	/**
	 * Sends 0x34 under protocol 0 and 0x25 otherwise. It returns false only for a reply with
	 * status 1, and true when there is no reply or any other status.
	 */
	@Override
	public boolean exitBootMode() {
		Logger2.info("OTGCardReader", "exitBootMode");
		ApduCommand apduCMD = null;
		if (protocolVersion == 0) {
			apduCMD = new ApduCommand().setCommand((byte)0x34);
		} else {
			apduCMD = new ApduCommand().setCommand((byte)0x25);
		}
		ApduCommand apdu = transmit(apduCMD);
		if (apdu == null || apdu.getStatus() != 1)
			return true;
		return false;
	}
}
