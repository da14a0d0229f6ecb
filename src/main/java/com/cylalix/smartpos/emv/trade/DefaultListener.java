/*
 * Answers every EMV transaction callback with fixed values: it only logs the final result, returns
 * 1 for application selection, reports a zero amount and returns 0 for card-number,
 * electronic-cash and certificate confirmations. PIN handling depends only on whether the request
 * is online.
 */
package com.cylalix.smartpos.emv.trade;

import com.cylalix.smartpos.tysmartposapi.inner.model.PINResult;
import com.cylalix.smartpos.tysmartposapi.modules.emv.EMVTransListener;
import com.cylalix.smartpos.tysmartposapi.modules.emv.TransResult;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.List;

public class DefaultListener implements EMVTransListener {
    @Override
    public void onTransResult(int result, TransResult transResult) {
        // Only the status code and result object are logged; nothing else reacts to the outcome.
        TYLog.d("DefaultListener","onTransResult in --> " +
                "\nstatus = " + result + "\ntransResult = " + transResult);
    }

    @Override
    public void onEmvTerGetInputDisp(byte[] arg0) {

    }

    /**
     * 应用选择，固定返回1
     *
     * @param isFirstSelect
     *            true:是第一次选择；false：不是第一次选择
     */
    @Override
    public int onWaitAppSelect(List<String> names, boolean isFirstSelect) {
        return 1;
    }

    /**
     * 返回金额
     */
    @Override
    public long onInputAmount() {
        // Always reports an amount of 0.
        return 0;
    }

    @Override
    public PINResult onCardHolderPwd(boolean bOnlinePin, int retryNum) {
        // Online PIN requests get result code 0 with a new 8-byte array as PIN data; offline
        // requests get null.
        if (bOnlinePin) {
            PINResult pinResult = new PINResult();
            pinResult.setResultCode(0);
            byte[] bp = new byte[8];
            pinResult.setPindata(bp);
            return pinResult;
        } else {
            return null;
        }
    }

    @Override
    public int onConfirmEC() {
        return 0;
    }

    @Override
    public int onConfirmCardNo(String str) {
        return 0;
    }


    @Override
    public int onCertVerfiy(String content, String type) {
        return 0;
    }

    @Override
    public void onOffLinePinVerify(boolean isSuccess) {

    }

    @Override
    public void onOffLinePinLastTimeVerify(int leftTimes) {

    }
}
