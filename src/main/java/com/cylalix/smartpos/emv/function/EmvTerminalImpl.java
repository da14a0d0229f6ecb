/*
 * Connects the EMV kernel's terminal callbacks to DeviceApi and TerminalApi. Card APDUs and the
 * random number pass straight through to DeviceApi. The AID list is built from TerminalApi's lists
 * plus entries read one by one from the security chip.
 */
package com.cylalix.smartpos.emv.function;

import android.content.Context;

import com.cylalix.smartpos.emv.inter.EmvTerminalInter;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;

import java.util.Arrays;
import java.util.List;

/**
 * 终端一侧的EMV内核回调，经DeviceApi访问卡片和安全芯片
 */
public class EmvTerminalImpl implements EmvTerminalInter {
	private final DeviceApi mDeviceApi;
	private final TerminalApi mTerminalApi;
	private EMVTransListener mListener;

	public EmvTerminalImpl(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
		mDeviceApi = deviceApi;
		mTerminalApi = terminalApi;
	}

	@Override
	public void setListener(EMVTransListener listener) {
		mListener = listener;
	}

	@Override
	public byte[] emvIcCardPassThrough(byte[] apdu) {
		return mDeviceApi.emvIcCardPassThrough(apdu);
	}

	@Override
	public byte[] emvNfcPassThrough(byte[] apdu) {
		return mDeviceApi.emvNfcPassThrough(apdu);
	}

	@Override
	public byte[] emvGetRandom() {
		return mDeviceApi.emvGetRandom();
	}

	@Override
	public List<byte[]> emvGetAids(boolean contactless) {
		// The returned list is extended in place and then returned, so the general AIDs come
		// first, followed by the contactless or the contact ones.
		List<byte[]> aids = mTerminalApi.getAids();
		aids.addAll(contactless ? mTerminalApi.getRfAids() : mTerminalApi.getIcAids());
		// 安全芯片中的AID参数表（emvAidParamManage），逐条读到6A83为止
		for (int i = 0; i < 256; i++) {
			// P1 is 0 and P2 is the loop index, so at most 256 entries (index 0 to 255) are
			// requested.
			byte[] entry = mDeviceApi.emvAidParamManage((byte) 0, (byte) i, null);
			// Reading stops at the first reply that is null, shorter than two bytes, or has an SW1
			// other than 0x90.
			if (entry == null || entry.length < 2 || entry[entry.length - 2] != (byte) 0x90) {
				break;
			}
			// The two trailing status bytes are cut off before the entry is added.
			aids.add(Arrays.copyOf(entry, entry.length - 2));
		}
		return aids;
	}
}
