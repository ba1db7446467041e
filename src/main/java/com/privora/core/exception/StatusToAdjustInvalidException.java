/*
 * Unchecked exception for when the status to adjust differs from the order detail's current
 * status.
 */
package com.privora.core.exception;

public class StatusToAdjustInvalidException extends RuntimeException {

    public StatusToAdjustInvalidException() {
        super(StatusToAdjustInvalidException.class.getSimpleName() + ": Status to adjust must match order detail's current status.");
    }

}
