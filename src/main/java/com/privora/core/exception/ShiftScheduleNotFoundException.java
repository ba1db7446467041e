package com.privora.core.exception;

/**
 * Unchecked; thrown when no enabled shift schedule matches.
 */
public class ShiftScheduleNotFoundException extends RuntimeException {

    /**
     * Takes no arguments, so the schedule id never appears in the message.
     */
    public ShiftScheduleNotFoundException() {
        super(ShiftScheduleNotFoundException.class.getSimpleName() + ": Shift schedule not found.");
    }

}
