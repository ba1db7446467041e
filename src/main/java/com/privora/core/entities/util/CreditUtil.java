/*
 * Translates device credit traffic in both directions. Incoming comma-separated counter commands
 * become lists of credit DTOs, and order details become outgoing command strings. The device type
 * selects the parser or the builder, and only POT_O_GOLD_595 and SLOT_MACHINE are accepted. Both
 * device types share one six-field parse and one single-number command. Any other device type
 * throws IllegalArgumentException. For commands, any order detail type other than
 * CREDITS_IN_FOR_DEVICE throws the same exception.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.type.DeviceTypeDefinedValue;
import com.privora.core.entities.dto.CmdRcvCreditDto;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;

import java.util.ArrayList;
import java.util.List;

public class CreditUtil {

    private CreditUtil() {
    }

    /**
     * The dispatch compares the device type by equals, and a device type matching neither
     * supported value throws IllegalArgumentException.
     */
    public static List<CmdRcvCreditDto> buildDTOListFrom(Device device, CommandReceived commandReceived) {
        if (device.getDeviceType().equals(DeviceTypeDefinedValue.POT_O_GOLD_595))
            return buildPotOgGoldCommBoardDTOListFrom(commandReceived);
        else if (device.getDeviceType().equals(DeviceTypeDefinedValue.SLOT_MACHINE))
            return buildSlotMachineCommBoardDTOListFrom(commandReceived);
        else
            throw new IllegalArgumentException("Device not supported.");
    }

    public static List<CmdRcvCreditDto> buildSlotMachineCommBoardDTOListFrom(CommandReceived commandReceived) {
        // Slot machine commands are parsed with the Pot-O'-Gold six-field layout, unchanged.
        return buildPotOgGoldCommBoardDTOListFrom(commandReceived);
    }

    public static List<CmdRcvCreditDto> buildPotOgGoldCommBoardDTOListFrom(CommandReceived commandReceived) {
        // Expects at least six comma-separated integers in the order A, B, C, D, E, bill acceptor.
        // Fewer fields throw ArrayIndexOutOfBoundsException, a non-numeric field throws
        // NumberFormatException, and fields after the sixth are ignored.
        String[] counterParts = commandReceived.getCommand().split(",");
        int counterA = Integer.parseInt(counterParts[0]);
        int counterB = Integer.parseInt(counterParts[1]);
        int counterC = Integer.parseInt(counterParts[2]);
        int counterD = Integer.parseInt(counterParts[3]);
        int counterE = Integer.parseInt(counterParts[4]);
        int counterBillAcceptor = Integer.parseInt(counterParts[5]);

        // Only counters above zero become entries, and they keep a fixed order. For example,
        // "3,0,0,0,0,5" yields COUNTER_A 3 then COUNTER_BILL_ACCEPTOR 5, and all zeros yields an
        // empty list.
        ArrayList<CmdRcvCreditDto> credits = new ArrayList<>();
        if (counterA > 0) credits.add(new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_A, counterA));
        if (counterB > 0) credits.add(new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_B, counterB));
        if (counterC > 0) credits.add(new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_C, counterC));
        if (counterD > 0) credits.add(new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_D, counterD));
        if (counterE > 0) credits.add(new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_E, counterE));
        if (counterBillAcceptor > 0)
            credits.add(new CmdRcvCreditDto(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR, counterBillAcceptor));

        return credits;
    }

    public static String buildCommandFrom(OrderDetail orderDetail) {
        // Both branches require CREDITS_IN_FOR_DEVICE. Any other order detail type falls to the
        // "Device not supported." exception, even for a supported device.
        if (orderDetail.getOrderDetailType().equals(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE)
                && orderDetail.getOrderDetailDevice().getDeviceType().equals(DeviceTypeDefinedValue.POT_O_GOLD_595))
            return buildPotOgGoldCommBoardCommandFrom(orderDetail);
        else if (orderDetail.getOrderDetailType().equals(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE)
                && orderDetail.getOrderDetailDevice().getDeviceType().equals(DeviceTypeDefinedValue.SLOT_MACHINE))
            return buildSlotMachineCommBoardCommandFrom(orderDetail);
        else
            throw new IllegalArgumentException("Device not supported.");
    }

    /**
     * The command is the quantity's own toString with nothing added around it.
     */
    public static String buildPotOgGoldCommBoardCommandFrom(OrderDetail orderDetail) {
        return orderDetail.getQuantity().toString();  // For Pot-O'-Gold we only send one number.
    }

    public static String buildSlotMachineCommBoardCommandFrom(OrderDetail orderDetail) {
        return orderDetail.getQuantity().toString();  // For Slot Machine we only send one number.
    }

}
