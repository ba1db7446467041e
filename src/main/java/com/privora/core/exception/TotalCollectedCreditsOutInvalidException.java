/*
 * Unchecked exception with a fixed message, prefixed by its simple class name, saying Total
 * Collected Credits Out must be zero or higher.
 */
package com.privora.core.exception;

public class TotalCollectedCreditsOutInvalidException extends RuntimeException {
    public TotalCollectedCreditsOutInvalidException() {
        super(TotalCollectedCreditsOutInvalidException.class.getSimpleName() + ": Total Collected Credits Out must be equal or higher than 0.");
    }
}
