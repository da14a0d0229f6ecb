package com.renletro.reader;

import com.renletro.auth.VerifyParam;

/**
 * Authorises decode-server requests with the licence check.
 */
public class Authorizer {
    public static final Authorizer INSTANCE = new Authorizer();

    public int authorize(VerifyParam verifyParam, ReaderConfig config) {
        // The result is AuthHelper's code: 0 when authorised.
        return AuthHelper.INSTANCE.authenticate(config);
    }
}
