/*
 * Adds nothing to RawBinaryData; the default constructor lets EmvRequestExecutor.getList build it.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class ECCLog extends RawBinaryData {
}
