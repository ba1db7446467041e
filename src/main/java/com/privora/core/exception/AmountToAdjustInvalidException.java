/*
 * Unchecked exception for when the amount to adjust differs from the order detail's current
 * amount.
 */
package com.privora.core.exception;

public class AmountToAdjustInvalidException extends RuntimeException {

    public AmountToAdjustInvalidException() {
        super(AmountToAdjustInvalidException.class.getSimpleName() + ": Amount to adjust must match order detail's current amount.");
    }

}
