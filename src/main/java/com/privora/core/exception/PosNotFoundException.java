package com.privora.core.exception;

/**
 * Unchecked; thrown when no enabled point of sale matches.
 */
public class PosNotFoundException extends RuntimeException {

    /**
     * The message comes out as "PosNotFoundException: Pos not found." and holds no id.
     */
    public PosNotFoundException() {
        super(PosNotFoundException.class.getSimpleName() + ": Pos not found.");
    }

}
