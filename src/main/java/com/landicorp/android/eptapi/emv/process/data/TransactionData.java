/*
 * Adds nothing to RawBinaryData; onOnlineProcess and onEndProcess receive its bytes.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class TransactionData extends RawBinaryData {
}
