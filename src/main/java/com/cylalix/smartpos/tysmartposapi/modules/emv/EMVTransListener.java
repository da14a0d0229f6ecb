/*
 * Callbacks an EMV transaction makes to the app. Some only notify, while others return the app's
 * selection, amount, PIN result or confirmation code back into the running flow.
 */
package com.cylalix.smartpos.tysmartposapi.modules.emv;

import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;
import java.util.List;

/**
 * EMV交易过程回调
 */
public interface EMVTransListener {
	void onTransResult(int result, TransResult transResult);

	void onEmvTerGetInputDisp(byte[] arg0);

	int onWaitAppSelect(List<String> names, boolean isFirstSelect);

	long onInputAmount();

	PINResult onCardHolderPwd(boolean bOnlinePin, int retryNum);

	int onConfirmEC();

	int onConfirmCardNo(String str);

	int onCertVerfiy(String content, String type);

	void onOffLinePinVerify(boolean isSuccess);

	void onOffLinePinLastTimeVerify(int leftTimes);
}
