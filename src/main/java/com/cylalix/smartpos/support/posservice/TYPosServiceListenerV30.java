/*
 * Extends the base event handling: after the normal dispatch, an event of type 11 also triggers a
 * fresh read of the sub-application config parameters.
 */
package com.cylalix.smartpos.support.posservice;

import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.inner.api.DeviceApi;

/**
 * V30 posservice的单一事件回调；安全芯片重启后重新读取子应用命令配置参数
 */
public class TYPosServiceListenerV30 extends TYPosServiceListener {
    private final DeviceApi mDeviceApi;

    public TYPosServiceListenerV30(DeviceApi deviceApi) {
        mDeviceApi = deviceApi;
    }

    @Override
    public void onEvent(byte[] data) {
        super.onEvent(data);
        if (PosEvent.eventType == 11) {
            mDeviceApi.getCommonSubAppConfigParam();
        }
    }
}
