package com.renletro.icardreader.model;

/**
 * Result of a contact card (SIM) query: retCode is one of the RES_CARD codes.
 */
public class ICCardInfo {
    /**
     * Codes are strings; compare retCode with equals, not as numbers.
     */
    public static final String RES_CARD_SUCCESS = "0";
    public static final String RES_CARD_NO_DERVICE = "-4";
    public static final String RES_CARD_FAILED = "2";

    public String retCode;
    public String CARDTYPE;
    public String ICCID;
}
