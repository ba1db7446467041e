package com.privora.core.entities.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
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


    /**
     * The whole units of the given rate that fit in the amount, counted in decimal so that 0.3 at
     * a rate of 0.1 gives 3; any remainder is dropped.
     */
    public static int wholeUnits(Double amount, Double rate) {
        return BigDecimal.valueOf(amount).divide(BigDecimal.valueOf(rate), 0, RoundingMode.FLOOR).intValue();
    }
}
