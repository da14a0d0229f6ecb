/*
 * Adds nothing to RawBinaryData; onReadRecord receives its bytes unparsed.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class RecordData extends RawBinaryData {
}
