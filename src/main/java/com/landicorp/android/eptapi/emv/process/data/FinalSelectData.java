/*
 * Adds nothing to RawBinaryData; onFinalSelect receives its bytes unparsed.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class FinalSelectData extends RawBinaryData {
}
