// Stand-in for the sign pads behind the terminal service (requests 4097-4108): a signature is
// "drawn" by loading the image in stubs/data/landi/sign.bmp; conversions return the input bytes.
package com.landicorp.android.eptapi.service;

import android.os.Parcel;

import com.landicorp.android.eptapi.listener.EventCode;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

class SimSignPanel implements MasterController.Device {
	private static final int EM_ERROR = 1;
	private static final int EM_DEVICE_DISABLE = 141;

	private final MasterController controller;
	private boolean open;
	private final Map<String, Integer> params = new HashMap<String, Integer>();
	private final Map<String, byte[]> signatures = new HashMap<String, byte[]>();

	SimSignPanel(MasterController controller) {
		this.controller = controller;
	}

	private static String text(byte[] gbk) {
		return gbk == null ? "" : new String(gbk, Charset.forName("GBK"));
	}

	public synchronized void handle(String packageName, int code, Parcel in, Parcel reply) {
		switch (code) {
		case 4097: // open
			open = true;
			reply.writeInt(0);
			break;
		case 4098: // close
			text(in.createByteArray());
			open = false;
			reply.writeInt(0);
			break;
		case 4099: { // start sign: the result comes as event 0x901
			String name = text(in.createByteArray());
			byte[] image = open ? MasterController.readData("sign.bmp") : null;
			Parcel event = Parcel.obtain();
			if (image == null) {
				event.writeInt(open ? EM_ERROR : EM_DEVICE_DISABLE);
				event.writeString(name);
			} else {
				signatures.put(name, image);
				event.writeInt(0);
				event.writeString(name);
				event.writeInt(1);
				event.writeInt(0);
			}
			controller.post(packageName, EventCode.EVENT_SIGNPANEL_ON_SIGN, event);
			break;
		}
		case 4100: // end sign
			signatures.remove(text(in.createByteArray()));
			break;
		case 4101: { // set param
			String key = text(in.createByteArray()) + "/" + in.readInt();
			params.put(key, in.readInt());
			reply.writeInt(0);
			break;
		}
		case 4102: { // get param
			Integer value = params.get(text(in.createByteArray()) + "/" + in.readInt());
			reply.writeInt(0);
			reply.writeInt(value == null ? 0 : value);
			break;
		}
		case 4103: { // sign data
			byte[] data = signatures.get(text(in.createByteArray()));
			if (data == null) {
				reply.writeInt(EM_ERROR);
			} else {
				reply.writeInt(0);
				reply.writeInt(data.length);
				reply.writeByteArray(data);
			}
			break;
		}
		case 4104: // jbig compression: stored as is, flag 0
			reply.writeInt(0);
			reply.writeInt(0);
			reply.writeByteArray(in.createByteArray());
			break;
		case 4105: // jbig decompression
		case 4106: // to printer
			reply.writeInt(0);
			reply.writeByteArray(in.createByteArray());
			break;
		default: // 4108 stop sign
			reply.writeInt(0);
		}
	}
}
