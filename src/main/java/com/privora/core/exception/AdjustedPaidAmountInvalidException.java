/*
 * Unchecked exception for an adjusted paid amount below 0, whose message is prefixed with its
 * class name.
 */
package com.privora.core.exception;

public class AdjustedPaidAmountInvalidException extends RuntimeException {

    public AdjustedPaidAmountInvalidException() {
        super(AdjustedPaidAmountInvalidException.class.getSimpleName() + ": Adjusted paid amount must be equal or higher than 0.");
    }

}
