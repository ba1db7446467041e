/*
 * Turns one positional query row into an OrderReportDto. Text fields come from toString, amounts
 * are parsed as doubles, and the time is cast from a Timestamp. Two flags are read from the text
 * "1", and the status becomes an enum.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.dto.OrderReportDto;
import com.privora.core.entities.status.StatusDefinedValue;

import java.sql.Timestamp;

public class OrderReportUtil {

	private OrderReportUtil() {}
	
	public static OrderReportDto buildDtoFromOrders(Object obj) {
		OrderReportDto orderReportDto = new OrderReportDto();
		// The argument must be an Object[] with at least ten elements, none of them null.
		// Otherwise the cast, the indexing or toString throws.
		Object[] array = (Object[])obj;
		
		orderReportDto.setPosName(array[0].toString());
		orderReportDto.setUserFullName(array[1].toString());
		orderReportDto.setDeviceName(array[2].toString());
		// Amount text is parsed with Double.parseDouble, so "12.50" gives 12.5 and non-numeric
		// text throws NumberFormatException.
		orderReportDto.setTotalAmount(Double.parseDouble(array[3].toString()));
		orderReportDto.setPaidAmount(Double.parseDouble(array[4].toString()));
		orderReportDto.setReturnedAmount(Double.parseDouble(array[5].toString()));
		orderReportDto.setTransactionDate(((Timestamp)array[6]).toInstant());
		
		// Only the exact text "1" gives TRUE; "0", "01" or "true" all give FALSE. The same rule
		// applies to the bill acceptor flag.
		orderReportDto.setPayBack(array[7].toString().equals("1") ? Boolean.TRUE : Boolean.FALSE);
		orderReportDto.setBillAcceptor(array[8].toString().equals("1") ? Boolean.TRUE : Boolean.FALSE);
		
		// The text must be an exact StatusDefinedValue constant name, or valueOf throws
		// IllegalArgumentException.
		orderReportDto.setStatus(StatusDefinedValue.valueOf(array[9].toString()));
		return orderReportDto;
	}
}
