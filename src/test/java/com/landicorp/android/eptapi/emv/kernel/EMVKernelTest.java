/*
 * Drives EMV transactions through EMVKernel with an inserted USERCARD and records every callback
 * in order. Handler logs each step and answers it with signalInNext: the chosen AID on app
 * selection, and issuerAnswer on obtain. onVerifyOfflinePin returns pinResult, and onEndProcess
 * stores the end TLVs in endData, which run waits on. pinResult and issuerAnswer are set before
 * each run, which resets events and endData. Each run's event string and end data show the branch
 * the kernel took.
 */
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
	/**
	 * Hex of a CAPKey in binary form, beginning with the RID A000000333 and index 0B that
	 * updateCAIndexList checks against.
	 */
	private static final String CA_KEY = "A0000003330B" + "C1D2E3F4";
	private final List<String> events = new ArrayList<String>();
	private String endData;
	private int pinResult;
	private String issuerAnswer;

	private class Handler implements EMVEventHandler {
		private final EMVKernel emv;

		Handler(EMVKernel emv) {
			this.emv = emv;
		}

		/**
		 * Logs the step, then answers the kernel with the TLV reply, or null when there is none.
		 */
		private void next(String event, String tlv) {
			events.add(event);
			emv.signalInNext(tlv);
		}

		public void onWaitCard(int signal) {
			next("waitCard " + signal, null);
		}

		/**
		 * Takes the first candidate and answers with tag 4F, length 08, and its AID; finalSelect
		 * then echoes that same 4F08 plus AID.
		 */
		public void onAppSelection(boolean isInitFlag, List<CandidateAIDInfo> list, byte[] tlvData) {
			String aid = BytesUtil.bytes2HexString(list.get(0).toBinary());
			next("appSelection " + aid + " of " + list.size(), "4F08" + aid);
		}

		public void onFinalSelect(FinalSelectData finalSelect) {
			next("finalSelect " + BytesUtil.bytes2HexString(finalSelect.toBinary()), null);
		}

		public void onReadRecord(RecordData record) {
			next("readRecord", null);
		}

		public void onCardHolderVerify(CVMData cvm) {
			next("cardHolderVerify " + BytesUtil.bytes2HexString(cvm.toBinary()), null);
		}

		public void onOnlineProcess(TransactionData data) {
			next("onlineProcess", null);
		}

		public void onEndProcess(int result, TransactionData data) {
			// There is no signalInNext because the process is over. endData is set after the
			// event, since run returns as soon as endData is non-null.
			events.add("end " + Integer.toHexString(result));
			endData = BytesUtil.bytes2HexString(data.toBinary());
		}

		public void onSendOut(int eventId, byte[] tlvData) {
			next("sendOut " + Integer.toHexString(eventId), null);
		}

		public void onObtain(int eventId, byte[] tlvData) {
			// The reply is whatever issuerAnswer holds for the current run.
			next("obtain " + BytesUtil.bytes2HexString(tlvData), issuerAnswer);
		}

		public VerifyOfflinePinResult onVerifyOfflinePin(int tryNum, byte[] random, CAPKey key) {
			// Logs the try count, the length of the random, and the key as hex, or null when the
			// kernel passes no key. pinResult is 0 in the accepted runs and 1 in the wrong-PIN
			// run.
			events.add("offlinePin " + tryNum + " " + random.length + " " + (key == null ? null
					: BytesUtil.bytes2HexString(key.toBinary())));
			VerifyOfflinePinResult result = new VerifyOfflinePinResult();
			result.setResult(pinResult);
			return result;
		}
	}

	/** Runs a process for amount; returns its events, and its end data in endData. */
	private String run(EMVKernel emv, String amount) throws Exception {
		// Both are reset so that values from the previous run cannot end the wait early.
		events.clear();
		endData = null;
		// The request carries tag 9C, value 00, and tag 9F02, the amount in six BCD bytes, so
		// 000000002000 means 20.00.
		assertEquals(0, emv.startEMV("9C01009F0206" + amount, new InsertDriver("USERCARD"), new Handler(emv)));
		TestEvents.await(() -> endData != null);
		// Joining with ", " lets each whole sequence be compared as one string.
		return String.join(", ", events);
	}

	@Test
	public void storesTlvsAndDeliversTheEventsInOrder() throws Exception {
		EMVKernel emv = EMVKernel.getInstance("com.test.emv");
		assertEquals(0, emv.initEMV());
		// initEMV followed by clearing the CA keys gives an empty key store before this test adds
		// its own key.
		assertEquals(0, emv.manageCAPubKey(EMVKernel.EMV_FLAG_CLEAR, null));
		// Two AIDs are added, but the card matches only the first, so app selection lists one
		// candidate.
		assertEquals(0, emv.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_FLOWTYPE_EMV, "A000000333010101", 0));
		assertEquals(0, emv.manageAID(EMVKernel.EMV_FLAG_ADD, EMVKernel.EMV_FLOWTYPE_EMV, "A0000000041010", 0));
		CAPKey key = new CAPKey();
		key.fromBinary(BytesUtil.hexString2Bytes(CA_KEY));
		assertEquals(0, emv.manageCAPubKey(EMVKernel.EMV_FLAG_ADD, key));
		// 9F1B is the terminal floor limit; zero puts every amount here above it.
		assertEquals(0, emv.setTLV(0, "9F1B", "00000000"));
		BytesBuffer value = new BytesBuffer();
		assertEquals(0, emv.getTLV("9F1B", value));
		assertEquals("00000000", BytesUtil.bytes2HexString(value.getData()));

		// Over the CVM list's 10.00 the card asks for its enciphered offline PIN; over the floor
		// limit the terminal asks for an ARQC, so the request goes online and the issuer decides.
		pinResult = 0;
		issuerAnswer = "8A023030" + "91081122334455667788";
		// In this run every step fires: offline PIN with 3 tries, an 8-byte random and the stored
		// key, then online processing with the issuer answer.
		assertEquals("waitCard 0, appSelection A000000333010101 of 1, finalSelect 4F08A000000333010101, readRecord, "
				+ "offlinePin 3 8 " + CA_KEY + ", cardHolderVerify 9F3403040702, onlineProcess, sendOut a3, "
				+ "obtain 8A917172, end 0", run(emv, "000000002000"));
		// The end data keeps the request's 9C and 9F02 and the card's 5A. 9F27 is 40 here, against
		// 00 in the declined runs.
		assertTrue(endData, endData.contains("9F0206000000002000") && endData.contains("5A086228480000000017")
				&& endData.contains("9C0100") && endData.contains("9F270140") && endData.contains("95050000008000"));
		// getBalance is read after the process, into the buffer already used for getTLV.
		assertEquals(0, emv.getBalance(value));
		assertEquals("000000010000", BytesUtil.bytes2HexString(value.getData()));

		// Under 10.00 a signature is enough; the issuer's 3035 declines.
		issuerAnswer = "8A023035";
		// endsWith skips the opening steps, which match the first run.
		assertTrue(run(emv, "000000000100").endsWith("readRecord, cardHolderVerify 9F34031E0300, onlineProcess, "
				+ "sendOut a3, obtain 8A917172, end ee09"));
		assertTrue(endData, endData.contains("9F270100"));

		// Without the card's CA key and with a wrong PIN the terminal asks for an AAC: declined offline.
		assertEquals(0, emv.manageCAPubKey(EMVKernel.EMV_FLAG_DELETE, key));
		// Deleting the same key again returns 1, so DELETE reports a key that is not there.
		assertEquals(1, emv.manageCAPubKey(EMVKernel.EMV_FLAG_DELETE, key));
		pinResult = 1;
		// The missing key shows as null in the PIN event. No online, sendOut or obtain step
		// follows, so the decline is made offline.
		assertTrue(run(emv, "000000002000").endsWith("readRecord, offlinePin 3 8 null, cardHolderVerify 9F3403040701, end ee09"));
		// Tag 95 now differs from the approved run's 0000008000.
		assertTrue(endData, endData.contains("9F270100") && endData.contains("95050800808000"));

		// With none of the card's applications in the terminal it ends at once, with no data of the last
		// card or of the first card's issuer (91).
		assertEquals(0, emv.manageAID(EMVKernel.EMV_FLAG_CLEAR, EMVKernel.EMV_FLOWTYPE_EMV, "", 0));
		assertEquals("waitCard 0, end ee02", run(emv, "000000002000"));
		// The end data holds only the terminal's own TLVs: the floor limit set earlier, then the
		// request's 9C and 9F02, and nothing from the card.
		assertEquals("9F1B04000000009C01009F0206000000002000", endData);
		emv.release();
	}

	@Test
	public void requestsAnswerFromWhatTheyAreAsked() {
		EMVKernel emv = EMVKernel.getInstance("com.test.emv");
		// This test never calls initEMV; clearing the keys first keeps its result independent of
		// what the other test left under the same name.
		assertEquals(0, emv.manageCAPubKey(EMVKernel.EMV_FLAG_CLEAR, null));
		// The index list is refused with NOPUBKEY until a key with that RID and index is stored,
		// and then the same update succeeds.
		assertEquals(EMVKernel.EMV_RESULT_NOPUBKEY, emv.updateCAIndexList("A000000333", new int[] {0x0B}));
		CAPKey key = new CAPKey();
		key.fromBinary(BytesUtil.hexString2Bytes(CA_KEY));
		assertEquals(0, emv.setCAPubKey(key));
		assertEquals(0, emv.updateCAIndexList("A000000333", new int[] {0x0B}));
		// A driver named with an empty string is refused with 1, while USERCARD is accepted.
		assertEquals(1, emv.signalInDriver(new InsertDriver("")));
		assertEquals(0, emv.signalInDriver(new InsertDriver("USERCARD")));
		// No process was started in this test, and transferEMV returns 1.
		assertEquals(1, emv.transferEMV("9F0206000000000100"));
	}
}
