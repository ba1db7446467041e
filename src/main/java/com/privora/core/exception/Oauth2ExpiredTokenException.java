package com.privora.core.exception;

/**
 * Unchecked; thrown when an access or refresh token is past its expiry.
 */
public class Oauth2ExpiredTokenException extends RuntimeException {

    /**
     * One message serves both access and refresh tokens; it does not say which kind expired.
     */
    public Oauth2ExpiredTokenException() {
        super(Oauth2ExpiredTokenException.class.getSimpleName() + ": Token has expired.");
    }

}
