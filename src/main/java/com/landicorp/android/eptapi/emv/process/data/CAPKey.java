/*
 * Adds nothing to RawBinaryData; onVerifyOfflinePin receives its bytes unparsed.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class CAPKey extends RawBinaryData {
}
