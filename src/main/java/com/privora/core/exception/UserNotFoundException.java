package com.privora.core.exception;

/**
 * Unchecked; thrown when no enabled user matches.
 */
public class UserNotFoundException extends RuntimeException {

    /**
     * The fixed message never contains the username or id that was looked up.
     */
    public UserNotFoundException() {
        super(UserNotFoundException.class.getSimpleName() + ": User not found.");
    }

}
