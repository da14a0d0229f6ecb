package com.renletro.auth;

/**
 * Parameters of an authorisation request; handed through unread.
 */
public class VerifyParam {
}
