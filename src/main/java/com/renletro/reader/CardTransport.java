package com.renletro.reader;

/**
 * Asked after a failed server attempt whether the read goes on with attempt number attempt.
 */
public interface CardTransport {
    /**
     * Returning false ends the read at the failed attempt.
     */
    boolean tryAgain(int attempt);
}
