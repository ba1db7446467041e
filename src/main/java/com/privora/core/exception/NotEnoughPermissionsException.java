package com.privora.core.exception;

/**
 * Unchecked; thrown when a token's role may not reach the requested path.
 */
public class NotEnoughPermissionsException extends RuntimeException {

    /**
     * No role or path is passed in, so the message never names either one.
     */
    public NotEnoughPermissionsException() {
        super(NotEnoughPermissionsException.class.getSimpleName() + ": Not enough permissions.");
    }

}
