/*
 * Receives raw posservice event frames and classifies each one with PrivateCmd.matchEvent. The
 * type is recorded in the shared static PosEvent.eventType, and card-search and
 * security-chip-start events are forwarded to whichever listeners were set. Subclasses can read
 * PosEvent.eventType after calling super.onEvent because it is set before dispatch.
 */
package com.cylalix.smartpos.support.posservice;

import com.cylalix.smartpos.service.IPosServiceListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYSecurityChipStartedListener;
import com.cylalix.smartpos.tysmartposapi.ccid.model.PosEvent;
import com.cylalix.smartpos.tysmartposapi.ccid.port.PrivateCmd;
import com.cylalix.smartpos.tysmartposapi.modules.upgrade.firmwareupdate.TYUpdate;

/**
 * posservice事件回调：按PrivateCmd.matchEvent解码事件并分发给寻卡/安全芯片监听
 */
public class TYPosServiceListener implements IPosServiceListener {
    /**
     * Either listener may be null; events meant for a missing listener are dropped.
     */
    private TYCardSearchedListener cardSearchedListener;
    private TYSecurityChipStartedListener securityChipStartedListener;

    public void setCardSearchedListener(TYCardSearchedListener listener) {
        cardSearchedListener = listener;
    }

    public void setSecurityChipStartedListener(TYSecurityChipStartedListener listener) {
        securityChipStartedListener = listener;
    }

    /**
     * 事件帧：CLA INS P1 P2 [数据]，P1为寻卡状态
     */
    @Override
    public void onEvent(byte[] data) {
        int type = PrivateCmd.matchEvent(data);
        // Stored before the switch so that a subclass reading it after super.onEvent sees this
        // event's type, including types that are not handled here.
        PosEvent.eventType = type;
        switch (type) {
            case 2:
                if (cardSearchedListener != null) {
                    cardSearchedListener.onMAGCardSearched(data);
                }
                break;
            case 3:
                if (cardSearchedListener != null) {
                    // data[2] is P1, the search status, so the frame needs at least three bytes
                    // here.
                    cardSearchedListener.onICCardSearched(data[2]);
                }
                break;
            case 5:
                if (cardSearchedListener != null) {
                    cardSearchedListener.onRFCardSearched(data[2]);
                }
                break;
            case 11:
                // The flag is set even when no listener is registered.
                TYUpdate.isSecurityChipStart = true;
                if (securityChipStartedListener != null) {
                    securityChipStartedListener.onSecurityChipStarted();
                }
                break;
            default:
                break;
        }
    }
}
