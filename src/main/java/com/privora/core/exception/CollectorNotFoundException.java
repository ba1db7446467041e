package com.privora.core.exception;

/**
 * Unchecked; thrown when no enabled collector matches.
 */
public class CollectorNotFoundException extends RuntimeException {

    /**
     * Takes no arguments; the message names no collector id, only the class.
     */
    public CollectorNotFoundException() {
        super(CollectorNotFoundException.class.getSimpleName() + ": Collector not found.");
    }

}
