package com.renletro.icardreader.tools;

/**
 * Card slot of a reader: contact IC, SIM, contactless, contactless ID card.
 */
public enum ICCardType {
    /**
     * Declaration order fixes ordinal(), so add new slots at the end.
     */
    ICC_SLOT, SIM_SLOT, NFC_SLOT, NFC_ID_SLOT
}
