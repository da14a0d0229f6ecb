/*
 * Callbacks an implementer supplies to follow an EMV process step by step, from waiting for a card
 * through application selection, record reading, cardholder verification and online processing to
 * the end result. The data types passed are RawBinaryData holders, so the implementer parses the
 * raw bytes itself. onVerifyOfflinePin is the only callback that returns a value; its
 * VerifyOfflinePinResult carries a result code and status word back.
 */
package com.landicorp.android.eptapi.emv.kernel;

import com.landicorp.android.eptapi.emv.process.data.CAPKey;
import com.landicorp.android.eptapi.emv.process.data.CVMData;
import com.landicorp.android.eptapi.emv.process.data.CandidateAIDInfo;
import com.landicorp.android.eptapi.emv.process.data.FinalSelectData;
import com.landicorp.android.eptapi.emv.process.data.RecordData;
import com.landicorp.android.eptapi.emv.process.data.TransactionData;
import com.landicorp.android.eptapi.emv.process.data.VerifyOfflinePinResult;

import java.util.List;

/**
 * Events of an EMV process started with EMVKernel.startEMV.
 */
public interface EMVEventHandler {
	void onWaitCard(int signal);

	void onAppSelection(boolean isInitFlag, List<CandidateAIDInfo> list, byte[] tlvData);

	void onFinalSelect(FinalSelectData finalSelect);

	void onReadRecord(RecordData record);

	void onCardHolderVerify(CVMData cvm);

	void onOnlineProcess(TransactionData data);

	void onEndProcess(int result, TransactionData data);

	void onSendOut(int eventId, byte[] tlvData);

	void onObtain(int eventId, byte[] tlvData);

	VerifyOfflinePinResult onVerifyOfflinePin(int tryNum, byte[] random, CAPKey key);
}
