/*
 * Implements AuthorizeHandler by delegating to the shared Authorizer.INSTANCE with the stored
 * ReaderConfig. The StatusParam argument is ignored, and any exception is logged and turned into
 * -10009.
 */
package com.renletro.reader;

import com.renletro.apdu.StatusParam;
import com.renletro.auth.AuthorizeHandler;
import com.renletro.auth.VerifyParam;

public class ReaderAuthorizer implements AuthorizeHandler {
	private ReaderConfig config = null;
	private ServerAddress card;

	public ReaderAuthorizer(ReaderConfig config, ServerAddress card) {
		this.config = config;
		this.card = card;
	}

	@Override
	public int authorize(VerifyParam verifyParam, StatusParam statusParam) {
		return authorize(verifyParam);
	}

	public int authorize(VerifyParam verifyParam) {

		try {
			return Authorizer.INSTANCE.authorize(verifyParam, this.config);
		} catch (Exception e) {
			Logger2.error("authorize", e.getMessage());
		}
		return -10009;
	}
}
