/*
 * Unchecked exception for when the paid amount to adjust differs from the order's current paid
 * amount.
 */
package com.privora.core.exception;

public class PaidAmountToAdjustInvalidException extends RuntimeException {

    public PaidAmountToAdjustInvalidException() {
        super(PaidAmountToAdjustInvalidException.class.getSimpleName() + ": Paid amount to adjust must match order's current paid amount.");
    }

}
