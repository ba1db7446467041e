package com.privora.core.exception;

/**
 * Unchecked; thrown when a collection would take a collector past the most they may collect.
 */
public class CollectorReachedTheMaxAmountToCollectException extends RuntimeException {

    /**
     * Takes no amounts, so the message never states the limit or how far past it the collection
     * went.
     */
    public CollectorReachedTheMaxAmountToCollectException() {
        super(CollectorReachedTheMaxAmountToCollectException.class.getSimpleName() + ": Collector reached the max amount to collect.");
    }

}
