/*
 * Unchecked exception for an adjusted amount below 0, whose message is prefixed with its class
 * name.
 */
package com.privora.core.exception;

public class AdjustedAmountInvalidException extends RuntimeException {

    public AdjustedAmountInvalidException() {
        super(AdjustedAmountInvalidException.class.getSimpleName() + ": Adjusted amount must be equal or higher than 0.");
    }

}
