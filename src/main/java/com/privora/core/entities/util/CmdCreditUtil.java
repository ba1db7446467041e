/*
 * Translates credit commands for device communication boards between JSON-array strings and
 * CmdRcvCreditDto objects. Incoming commands are dispatched on device type, and SLOT_MACHINE
 * reuses the POT_O_GOLD_595 parsing and building, so both types share one format. Parsing reads
 * fixed array positions: 4 to 9 as six counters for the credit list, or 4 alone for a
 * confirmation. Every DTO also gets base fields from BaseCommandReceivedUtil, which is given the
 * whole parsed list. Outgoing credits-in commands are three-element arrays of timestamp, user id
 * and quantity.
 */
package com.privora.core.entities.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.CmdRcvCreditDto;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class CmdCreditUtil {

    private CmdCreditUtil() {
    }

    /**
     * Picks the parser from the device's type, and any type other than the two handled throws
     * IllegalArgumentException. The device and its type must be non-null, because equals is called
     * on the type.
     */
    public static CmdRcvCreditDto buildConfirmationDtoFrom(Device device, CommandReceived commandReceived) {

        if (device.getDeviceType().equals(DeviceTypeDefinedValue.POT_O_GOLD_595)) {
            return buildPotOgGoldCommBoardConfirmationDtoFrom(commandReceived);

        } else if (device.getDeviceType().equals(DeviceTypeDefinedValue.SLOT_MACHINE)) {
            return buildSlotMachineCommBoardConfirmationDtoFrom(commandReceived);

        } else {
            throw new IllegalArgumentException("Device not supported.");
        }
    }

    /**
     * Uses the same dispatch as buildConfirmationDtoFrom, but returns one DTO per positive counter
     * instead of a single confirmation.
     */
    public static List<CmdRcvCreditDto> buildDtoListFrom(Device device, CommandReceived commandReceived) {

        if (device.getDeviceType().equals(DeviceTypeDefinedValue.POT_O_GOLD_595)) {
            return buildPotOgGoldCommBoardDtoListFrom(commandReceived);

        } else if (device.getDeviceType().equals(DeviceTypeDefinedValue.SLOT_MACHINE)) {
            return buildSlotMachineCommBoardDtoListFrom(commandReceived);

        } else {
            throw new IllegalArgumentException("Device not supported.");
        }
    }

    public static List<CmdRcvCreditDto> buildSlotMachineCommBoardDtoListFrom(CommandReceived commandReceived) {
        return buildPotOgGoldCommBoardDtoListFrom(commandReceived);
    }

    public static List<CmdRcvCreditDto> buildPotOgGoldCommBoardDtoListFrom(CommandReceived commandReceived) {
        // The received value must be a String which looks like:
        // [1242042111,110,4,7,7,0,0,6,0,0]

        ObjectMapper objectMapper = new ObjectMapper();
        List<Object> counterParts;
        try {
            // Elements arrive as generic Objects and are parsed back from their text. A counter
            // written as 7.0 therefore gives "7.0", and Integer.parseInt throws
            // NumberFormatException on it, as it also does on values beyond the int range.
            counterParts = objectMapper.readValue(commandReceived.getCommand(), new TypeReference<List<Object>>() {
            });

        } catch (JsonProcessingException e) {
            e.printStackTrace();
            // Malformed JSON is printed and rethrown as IllegalArgumentException. An array with
            // fewer than ten elements fails below instead, with IndexOutOfBoundsException from
            // get.
            throw new IllegalArgumentException(e);
        }

        // Positions 0 to 3 are not used as counters. For [1242042111,110,4,7,7,0,0,6,0,0], A is 7,
        // D is 6, and B, C, E and the bill acceptor are 0.
        int counterA = Integer.parseInt(counterParts.get(4).toString());
        int counterB = Integer.parseInt(counterParts.get(5).toString());
        int counterC = Integer.parseInt(counterParts.get(6).toString());
        int counterD = Integer.parseInt(counterParts.get(7).toString());
        int counterE = Integer.parseInt(counterParts.get(8).toString());
        int counterBillAcceptor = Integer.parseInt(counterParts.get(9).toString());

        ArrayList<CmdRcvCreditDto> credits = new ArrayList<>();

        // Zero or negative counters produce no entry. The example above therefore yields two DTOs,
        // COUNTER_A with 7 then COUNTER_D with 6, and an array whose counters are all zero yields
        // an empty list.
        if (counterA > 0) {
            CmdRcvCreditDto cmdRcvCreditA = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_A, counterA);
            // Every credit gets its base fields from the same parsed list, so the credits differ
            // only in counter type and value.
            BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditA, counterParts);
            credits.add(cmdRcvCreditA);
        }

        if (counterB > 0) {
            CmdRcvCreditDto cmdRcvCreditB = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_B, counterB);
            BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditB, counterParts);
            credits.add(cmdRcvCreditB);
        }

        if (counterC > 0) {
            CmdRcvCreditDto cmdRcvCreditC = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_C, counterC);
            BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditC, counterParts);
            credits.add(cmdRcvCreditC);
        }

        if (counterD > 0) {
            CmdRcvCreditDto cmdRcvCreditD = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_D, counterD);
            BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditD, counterParts);
            credits.add(cmdRcvCreditD);
        }

        if (counterE > 0) {
            CmdRcvCreditDto cmdRcvCreditE = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_E, counterE);
            BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditE, counterParts);
            credits.add(cmdRcvCreditE);
        }

        if (counterBillAcceptor > 0) {
            CmdRcvCreditDto cmdRcvCreditBa = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR, counterBillAcceptor);
            BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditBa, counterParts);
            credits.add(cmdRcvCreditBa);
        }

        return credits;
    }

    public static CmdRcvCreditDto buildSlotMachineCommBoardConfirmationDtoFrom(CommandReceived commandReceived) {
        return buildPotOgGoldCommBoardConfirmationDtoFrom(commandReceived);
    }

    /**
     * Always returns exactly one DTO, even when position 4 is zero or negative, and ignores
     * positions 5 onward. The array needs at least five elements.
     */
    public static CmdRcvCreditDto buildPotOgGoldCommBoardConfirmationDtoFrom(CommandReceived commandReceived) {
        // The received value must be a JSON array; index 4 holds the credits in from billing.

        ObjectMapper objectMapper = new ObjectMapper();
        List<Object> counterParts;
        try {
            counterParts = objectMapper.readValue(commandReceived.getCommand(), new TypeReference<List<Object>>() {
            });

        } catch (JsonProcessingException e) {
            e.printStackTrace();
            throw new IllegalArgumentException(e);
        }

        int creditsInFromBilling = Integer.parseInt(counterParts.get(4).toString());

        //Only one credit
        CmdRcvCreditDto cmdRcvCreditA = new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_CREDITS_IN_FROM_BILLING, creditsInFromBilling);
        BaseCommandReceivedUtil.buildBaseCommandReceivedDtoFrom(cmdRcvCreditA, counterParts);

        return cmdRcvCreditA;
    }

    /**
     * Accepts only CREDITS_IN_FOR_DEVICE details whose device is one of the two handled types. Any
     * other detail type also ends in the "Device not supported." exception.
     */
    public static String buildCommandFrom(OrderDetail orderDetail) {
        if (orderDetail.getOrderDetailType().equals(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE) &&
                orderDetail.getOrderDetailDevice().getDeviceType().equals(DeviceTypeDefinedValue.POT_O_GOLD_595)) {
            //creditsIn command
            return buildPotOgGoldCommBoardCommandFrom(orderDetail);

        } else if (orderDetail.getOrderDetailType().equals(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE) &&
                orderDetail.getOrderDetailDevice().getDeviceType().equals(DeviceTypeDefinedValue.SLOT_MACHINE)) {
            //creditsIn command
            return buildSlotMachineCommBoardCommandFrom(orderDetail);

        } else {
            throw new IllegalArgumentException("Device not supported.");
        }
    }

    public static String buildCommandFrom(CmdRcvCreditDto credit) {
        return buildCreditsInCommandFrom(credit.getTimestamp(), credit.getUserId(), credit.getValue());
    }

    /**
     * Stamps the command with the current epoch milliseconds and reaches the user id through
     * order, order user and user, so each of those links must be non-null.
     */
    public static String buildPotOgGoldCommBoardCommandFrom(OrderDetail orderDetail) {
        //creditsIn command
        return buildCreditsInCommandFrom(Instant.now().toEpochMilli(),
                orderDetail.getOrder().getOrderUser().getUser().getId(),
                orderDetail.getQuantity());
    }

    /**
     * Builds the string by plain concatenation with no validation. Timestamp 1000, user 42 and
     * quantity 5 give "[1000,42,5]", and a null argument appears as the text null.
     */
    public static String buildCreditsInCommandFrom(Long timestamp, Long userId, Integer quantity) {
        //creditsIn command
        return "[" + timestamp + "," + userId + "," + quantity + "]";
    }

    public static String buildSlotMachineCommBoardCommandFrom(OrderDetail orderDetail) {
        return buildPotOgGoldCommBoardCommandFrom(orderDetail);
    }


}
