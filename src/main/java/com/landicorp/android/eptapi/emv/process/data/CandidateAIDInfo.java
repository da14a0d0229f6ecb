/*
 * Adds nothing to RawBinaryData; onAppSelection receives a list of these.
 */
package com.landicorp.android.eptapi.emv.process.data;

public class CandidateAIDInfo extends RawBinaryData {
}
