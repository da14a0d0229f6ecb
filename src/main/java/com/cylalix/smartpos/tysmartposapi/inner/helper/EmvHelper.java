package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;

import com.cylalix.smartpos.emv.trade.DefaultListener;
import com.cylalix.smartpos.emv.trade.EmvProcessImpl;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.inner.api.TerminalApi;
import com.cylalix.smartpos.tysmartposapi.inner.model.EMVTransData;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.tlv.TlvUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Offers a simplified EMV entry point over the EmvProcessImpl singleton. emvProcess fills an
 * EMVTransData from a channel, an amount and a timestamp, then runs the whole flow. getTlv and
 * getTlvList read kernel tags afterwards and rebuild them as TLV bytes. Only the APIs and context
 * from the first getInstance call are kept.
 */
public class EmvHelper {
    private final DeviceApi mDeviceApi;
    private final TerminalApi mTerminalApi;
    private final Context mContext;
    private static EmvHelper mEmvHelper;

    private EmvHelper(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        this.mDeviceApi = deviceApi;
        this.mTerminalApi = terminalApi;
        this.mContext = context;
    }

    public static EmvHelper getInstance(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
        if (mEmvHelper == null) {
            synchronized (EmvHelper.class) {
                if (mEmvHelper == null)
                    mEmvHelper = new EmvHelper(deviceApi, terminalApi, context);
            }
        }
        return mEmvHelper;
    }

    private EmvProcessImpl getEmvProcess() {
        return EmvProcessImpl.getInstance(mDeviceApi, mTerminalApi, mContext);
    }

    /**
     * 执行EMV流程（不与持卡人交互）
     *
     * @param channel   0：接触式，1：非接触式
     * @param amount    交易金额（分）
     * @param tradeTime yyyyMMddHHmmss
     * @return 0：脱机批准，1：联机，其他失败
     */
    public int emvProcess(int channel, long amount, String tradeTime) {
        EMVTransData data = new EMVTransData();
        // Channel 0 maps to flow 1; any other value, not only 1, maps to flow 3.
        data.setFlow(channel == 0 ? 1 : 3);
        data.setTransType((byte) 0x00);
        data.setAmount(amount);
        // tradeTime needs at least 14 characters: characters 0-7 become the date and 8-13 the
        // time. A shorter string throws StringIndexOutOfBoundsException.
        data.setTransDate(tradeTime.substring(0, 8));
        data.setTransTime(tradeTime.substring(8, 14));
        Map<String, Object> extField = new HashMap<>();
        // Tags 5F2A and 5F36 are always sent with these fixed hex values, whatever the caller's
        // transaction.
        extField.put("5F2A", "0156");
        extField.put("5F36", "02");
        data.setExtField(extField);
        return getEmvProcess().emvProcess(data, new DefaultListener());
    }

    /**
     * @return 标签+长度+值，内核没有该标签时返回null
     */
    public byte[] getTlv(int tag) {
        byte[] value = getEmvProcess().emvGetTlv(tag);
        if (value == null) {
            return null;
        }
        // The tag becomes uppercase hex without leading zeros (0x9F26 gives 9F26, 0x5A gives 5A),
        // and then TlvUtils.packet builds the TLV from it and the value.
        return GPMethods.str2bytes(TlvUtils.packet(Integer.toHexString(tag).toUpperCase(Locale.ROOT), value));
    }

    /**
     * @return 各标签TLV按顺序拼接，缺少的标签跳过
     */
    public byte[] getTlvList(int[] tags) {
        StringBuilder sb = new StringBuilder();
        for (int tag : tags) {
            byte[] value = getEmvProcess().emvGetTlv(tag);
            // Missing tags are skipped silently, so the output may hold fewer TLVs than were
            // requested. Callers can only tell which tags were absent by parsing the result.
            if (value != null) {
                sb.append(TlvUtils.packet(Integer.toHexString(tag).toUpperCase(Locale.ROOT), value));
            }
        }
        return GPMethods.str2bytes(sb.toString());
    }
}
