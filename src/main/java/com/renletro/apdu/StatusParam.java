package com.renletro.apdu;

/**
 * Status of an authorisation request; handed through unread.
 */
public class StatusParam {
}
