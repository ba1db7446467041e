package com.privora.core.exception;

/**
 * Unchecked; thrown when a username, password, client or secret does not match.
 */
public class BadCredentialsException extends RuntimeException {

    /**
     * Only a no-argument constructor exists, so the rejected value never reaches the message.
     */
    public BadCredentialsException() {
        super(BadCredentialsException.class.getSimpleName() + ": Bad credentials.");
    }

}
