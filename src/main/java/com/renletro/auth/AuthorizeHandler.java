package com.renletro.auth;

import com.renletro.apdu.StatusParam;

/**
 * Authorises a request to a decode server.
 */
public interface AuthorizeHandler {
    /**
     * Both parameters have no fields here and are passed on as given.
     */
    int authorize(VerifyParam verifyParam, StatusParam statusParam);
}
