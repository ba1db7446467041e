package com.privora.core.entities.util;

import java.time.Instant;
import java.time.LocalDateTime;

public class OperationsUtil {
	private OperationsUtil() {}

	/**
	 * Both bounds are inclusive; any null argument throws NullPointerException on unboxing.
	 */
	public static Boolean isBetween(Integer val, Integer from, Integer to) {
		return val >= from && val <= to;
	}

	/**
	 * Unlike the Integer overload, both bounds are exclusive: val equal to from or to gives false.
	 */
	public static Boolean isBetween(Instant val, Instant from, Instant to) {
	    return from.isBefore(val) && to.isAfter(val);
    }

    public static Boolean isBetween(LocalDateTime val, LocalDateTime from, LocalDateTime to) {
        return from.isBefore(val) && to.isAfter(val);
    }

}
