/*
 * Declares an EMV transaction in two forms: as separate kernel steps, from application init
 * through completion and script processing, and as a single emvProcess or process call that takes
 * EMVTransData and an EMVTransListener. Tags are read and written by their int tag number.
 */
package com.cylalix.smartpos.emv.trade;

import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;

/**
 * EMV交易流程
 */
public interface EmvProcessInter {
	int emvApplicationInit();

	int emvApplicationSelection(EMVTransData emvTransData, EMVTransListener emvTransListener);

	void emvCancel();

	int emvCardholderVerification();

	int emvCompletion();

	int emvGetEcBal(int nMode, byte[] pucEcBal, byte[] pucPreAppFlag, byte[] pucOutCurrencyCode, byte[] pucOutCurrencyExp);

	/**
	 * EmvHelper treats a null return as the tag being absent and wraps any other value into a TLV.
	 */
	byte[] emvGetTlv(int tag);

	int emvIssuerAuthentication(String arpc, String scriptData);

	void emvLogSwitch(boolean enable);

	int emvOfflineDataAuthentication();

	int emvProcess(EMVTransData emvTransData, EMVTransListener listener);

	int emvProcessingRestrictions();

	int emvReadApplicationData();

	int emvReadCardLog(int nLogType, int nSize, byte[] pucIsLog);

	int emvScriptProcessing1();

	int emvScriptProcessing2();

	int emvSetTlv(int tag, byte[] valueBuf);

	int emvTerminalActionAnalysis();

	int emvTerminalRiskManagement();

	int getEmvHashCode();

	void process(EMVTransData emvTransData, EMVTransListener emvTransListener);

	void removeListener();

	void setListener(EMVTransListener listener);

	int tradeResponse(String arpc, String scriptData);
}
