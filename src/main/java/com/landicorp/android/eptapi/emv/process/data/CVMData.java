/*
 * Adds nothing to RawBinaryData; onCardHolderVerify receives its bytes unparsed.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class CVMData extends RawBinaryData {
}
