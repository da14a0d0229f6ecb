package com.landicorp.android.eptapi.emv.kernel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.TestEvents;
import com.landicorp.android.eptapi.card.InsertDriver;
import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;
import com.landicorp.android.eptapi.utils.BytesBuffer;
import com.landicorp.android.eptapi.utils.BytesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EMVKernelTest {
	private final List<String> events = new ArrayList<String>();
	private String endData;

	private class Handler implements EMVEventHandler {
		private final EMVKernel emv;

		Handler(EMVKernel emv) {
			this.emv = emv;
		}

		private void next(String event, String tlv) {
			events.add(event);
			emv.signalInNext(tlv);
		}

		public void onWaitCard(int signal) {
			next("waitCard " + signal, null);
		}

		public void onAppSelection(boolean isInitFlag, List<CandidateAIDInfo> list, byte[] tlvData) {
			String aid = BytesUtil.bytes2HexString(list.get(0).toBinary());
			next("appSelection " + aid, "4F08" + aid);
		}

		public void onFinalSelect(FinalSelectData finalSelect) {
			next("finalSelect " + BytesUtil.bytes2HexString(finalSelect.toBinary()), null);
		}

		public void onReadRecord(RecordData record) {
			next("readRecord", null);
		}

		public void onCardHolderVerify(CVMData cvm) {
			next("cardHolderVerify", null);
		}

		public void onOnlineProcess(TransactionData data) {
			next("onlineProcess", "8A023030");
		}

		public void onEndProcess(int result, TransactionData data) {
			events.add("end " + result);
			endData = BytesUtil.bytes2HexString(data.toBinary());
		}

		public void onSendOut(int eventId, byte[] tlvData) {
		}

		public void onObtain(int eventId, byte[] tlvData) {
		}

		public VerifyOfflinePinResult onVerifyOfflinePin(int tryNum, byte[] random, CAPKey key) {
			return new VerifyOfflinePinResult();
		}
	}

	@Test
	public void storesTlvsAndDeliversTheEventsInOrder() throws Exception {
		EMVKernel emv = EMVKernel.getInstance("com.test.emv");
		assertEquals(0, emv.initEMV());
		assertEquals(0, emv.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_FLOWTYPE_EMV, "A000000333010101", 0));
		assertEquals(0, emv.setTLV(0, "9F02", "000000000100"));
		BytesBuffer value = new BytesBuffer();
		assertEquals(0, emv.getTLV("9F02", value));
		assertEquals("000000000100", BytesUtil.bytes2HexString(value.getData()));

		assertEquals(0, emv.startEMV("9C0100", new InsertDriver("USERCARD"), new Handler(emv)));
		TestEvents.await(() -> endData != null);
		List<String> expected = new ArrayList<String>();
		expected.add("waitCard 0");
		expected.add("appSelection A000000333010101");
		expected.add("finalSelect 4F08A000000333010101");
		expected.add("readRecord");
		expected.add("cardHolderVerify");
		expected.add("onlineProcess");
		expected.add("end 0");
		assertEquals(expected, events);
		assertTrue(endData, endData.contains("9F0206000000000100") && endData.contains("5A086228480000000017")
				&& endData.contains("9C0100") && endData.contains("8A023030"));
		assertEquals(0, emv.getBalance(value));
		assertEquals("000000010000", BytesUtil.bytes2HexString(value.getData()));
		emv.release();
	}
}
