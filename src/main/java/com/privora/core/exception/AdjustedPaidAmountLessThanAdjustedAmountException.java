/*
 * Unchecked exception for when the adjusted paid amount is lower than the adjusted amount, whose
 * message is prefixed with its class name.
 */
package com.privora.core.exception;

public class AdjustedPaidAmountLessThanAdjustedAmountException extends RuntimeException {

    public AdjustedPaidAmountLessThanAdjustedAmountException() {
        super(AdjustedPaidAmountLessThanAdjustedAmountException.class.getSimpleName() + ": Adjusted paid amount must be equal or higher than adjusted amount.");
    }

}
