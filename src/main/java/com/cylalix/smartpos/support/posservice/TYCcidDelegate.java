/*
 * Splits an incoming APDU into CLA and INS for subclasses. The array must hold at least two bytes
 * or the indexing throws.
 */
package com.cylalix.smartpos.support.posservice;

import com.cylalix.smartpos.service.ICcidListener;

/**
 * posservice转来的CCID命令，按CLA/INS交给onCcidReceived
 */
public abstract class TYCcidDelegate implements ICcidListener {
    @Override
    public byte[] onCcidReceived(byte[] apdu) {
        return onCcidReceived(apdu[0], apdu[1], apdu);
    }

    public abstract byte[] onCcidReceived(byte cla, byte ins, byte[] apdu);
}
