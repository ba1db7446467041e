/*
 * Unchecked exception with a fixed message, prefixed by its simple class name, saying Total
 * Collected Credits In must be zero or higher.
 */
package com.privora.core.exception;

public class TotalCollectedCreditsInInvalidException extends RuntimeException {
    public TotalCollectedCreditsInInvalidException() {
        super(TotalCollectedCreditsInInvalidException.class.getSimpleName() + ": Total Collected Credits In must be equal or higher than 0.");
    }
}
