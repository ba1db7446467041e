/*
 * Converts order-master entities to and from their DTOs, and builds new, fully linked order
 * masters for device and collection events. Each builder creates the order master along with
 * copies of the point of sale and the device. All builders except the three-argument slot-machine
 * overload also copy the user. Both sides of every parent-child link are set, one timestamp is
 * read and shared, and amounts, detail types and statuses are chosen per event. The light
 * converters copy only the ids of related records, while the full ones hand nested conversion to
 * the sibling utility classes.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Collection;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.OrderMaster;
import com.privora.core.entities.OrderMasterPos;
import com.privora.core.entities.OrderMasterUser;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.dto.BoxBalanceDTO;
import com.privora.core.entities.dto.CreditDTO;
import com.privora.core.entities.dto.OrderMasterDTO;
import com.privora.core.entities.dto.OrderMasterPosDTO;
import com.privora.core.entities.dto.OrderMasterUserDTO;
import com.privora.core.entities.orderDetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class OrderMasterUtil {

    /**
     * Private so the class is used only through its static methods.
     */
    private OrderMasterUtil() {}

    /**
     * Builds a shallow DTO: base action fields and the four scalar values are copied, and the box
     * balance, user snapshot and point-of-sale snapshot each become a new DTO carrying only its
     * id. Order details are not set.
     */
    public static OrderMasterDTO buildLightDTOFrom(OrderMaster orderMaster) {
        OrderMasterDTO orderMasterDTO = new OrderMasterDTO();

        BasePropertiesUtil.buildActionBaseDTOFrom(orderMasterDTO, orderMaster);

        orderMasterDTO.setPaidAmount(orderMaster.getPaidAmount());
        orderMasterDTO.setReturnedAmount(orderMaster.getReturnedAmount());
        orderMasterDTO.setTotalAmount(orderMaster.getTotalAmount());
        orderMasterDTO.setTransactionDate(orderMaster.getTransactionDate());

        // A null association stays null in the DTO instead of becoming a placeholder with a null
        // id.
        if (orderMaster.getBoxBalance() != null) {
            orderMasterDTO.setBoxBalance(new BoxBalanceDTO());
            orderMasterDTO.getBoxBalance().setId(orderMaster.getBoxBalance().getId());
        }

        if (orderMaster.getOrderMasterUser() != null) {
            orderMasterDTO.setOrderMasterUser(new OrderMasterUserDTO());
            orderMasterDTO.getOrderMasterUser().setId(orderMaster.getOrderMasterUser().getId());
        }

        if (orderMaster.getOrderMasterPos() != null) {
            orderMasterDTO.setOrderMasterPos(new OrderMasterPosDTO());
            orderMasterDTO.getOrderMasterPos().setId(orderMaster.getOrderMasterPos().getId());
        }

        return orderMasterDTO;
    }

    /**
     * Full conversion: associations go through the sibling utilities' light converters, and each
     * order detail goes through its own light converter.
     */
    public static OrderMasterDTO buildDTOFrom(OrderMaster orderMaster) {
        OrderMasterDTO orderMasterDTO = new OrderMasterDTO();

        BasePropertiesUtil.buildActionBaseDTOFrom(orderMasterDTO, orderMaster);

        orderMasterDTO.setPaidAmount(orderMaster.getPaidAmount());
        orderMasterDTO.setReturnedAmount(orderMaster.getReturnedAmount());
        orderMasterDTO.setTotalAmount(orderMaster.getTotalAmount());
        orderMasterDTO.setTransactionDate(orderMaster.getTransactionDate());
        // Optional.map yields empty when the converter returns null, so both a missing association
        // and a null conversion end as null here.
        orderMasterDTO.setBoxBalance(Optional.ofNullable(orderMaster.getBoxBalance()).map(BoxBalanceUtil::buildLightDTOFrom).orElse(null));
        orderMasterDTO.setOrderMasterUser(Optional.ofNullable(orderMaster.getOrderMasterUser()).map(OrderMasterUserUtil::buildLightDTOFrom).orElse(null));
        orderMasterDTO.setOrderMasterPos(Optional.ofNullable(orderMaster.getOrderMasterPos()).map(OrderMasterPosUtil::buildLightDTOFrom).orElse(null));
        // A null detail list is replaced by a new empty list, so the DTO always receives a list
        // rather than null.
        orderMasterDTO.setOrderDetails(Optional.ofNullable(orderMaster.getOrderDetails()).filter(ods -> !ods.isEmpty()).orElse(new ArrayList<>()).stream().map(OrderDetailUtil::buildLightDTOFrom).collect(Collectors.toList()));

        return orderMasterDTO;
    }

    /**
     * Records a cash-in at a device. The customer pays paidAmount for creditsInAmount worth of
     * credits, and the difference is stored as the returned amount. The credits become one or more
     * CREDITS_IN_FOR_DEVICE details priced at the device's money-in conversion rate. Credits are
     * whole units rounded down, and when the device caps credits per send, the quantity is spread
     * across several details.
     */
    public static OrderMaster buildEntityFromBillingRequestForCreditsIn(BoxBalance boxBalance, User user, Pos pos, Device device,
                                                                        Double creditsInAmount, Double paidAmount) {
        OrderMaster orderMaster = new OrderMaster();
        OrderMasterUser orderMasterUser = new OrderMasterUser();
        OrderMasterPos orderMasterPos = new OrderMasterPos();
        // Audit fields use the box balance's user, not the user parameter, which only fills the
        // order's user snapshot; boxBalance is dereferenced, so it must be non-null.
        User currentUser = boxBalance.getUser();
        // Read once, so the transaction, creation and update times of the master and all its
        // details are identical.
        Instant currentTime = Instant.now();

        // Username, name, last name and role are copied as values next to the user reference, and
        // both directions of the one-to-one link are set so either side can reach the other.
        orderMasterUser.setUser(user);
        orderMasterUser.setUsername(user.getUsername());
        orderMasterUser.setName(user.getName());
        orderMasterUser.setLastName(user.getLastName());
        orderMasterUser.setRole(user.getRole());
        orderMasterUser.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterUser(orderMasterUser);

        orderMasterPos.setPos(pos);
        orderMasterPos.setName(pos.getName());
        orderMasterPos.setAddress(pos.getAddress());
        orderMasterPos.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterPos(orderMasterPos);

        orderMaster.setBoxBalance(boxBalance);
        orderMaster.setTotalAmount(creditsInAmount);
        orderMaster.setPaidAmount(paidAmount);
        // Change given back, e.g. paid 30.0 for 25.0 of credits gives 5.0.
        orderMaster.setReturnedAmount((paidAmount - creditsInAmount));
        orderMaster.setTransactionDate(currentTime);
        orderMaster.setCreatedBy(currentUser);
        orderMaster.setUpdatedBy(currentUser);
        orderMaster.setCreatedDate(currentTime);
        orderMaster.setUpdatedDate(currentTime);
        orderMaster.setStatus(StatusDefinedValue.ENABLED);

        // Credits equal the amount divided by the money-in rate at scale 0, rounded with FLOOR,
        // e.g. 25.0 / 2.0 = 12.5 gives 12. BigDecimal.valueOf works from the decimal form of each
        // double, so 0.3 / 0.1 gives exactly 3 rather than the 2.999… that double division would
        // floor to 2. A zero rate makes divide throw ArithmeticException.
        int creditsToSend = BigDecimal.valueOf(creditsInAmount).divide(BigDecimal.valueOf(device.getMoneyInConversionRate()), 0, RoundingMode.FLOOR).intValue();
        ArrayList<OrderDetail> orderDetails = new ArrayList<>();

        // When the device limits credits per send, split them into several details; the last one carries the rest
        if (device.getMaxCreditsToSend().equals(0) == false && device.getMaxCreditsToSend().compareTo(creditsToSend) < 0) {
            // Number of details is the ceiling of credits over the cap, divided as doubles to
            // avoid integer division, e.g. 12 credits with a cap of 5 gives ceil(2.4) = 3 details.
            int nOrderDetails = Double.valueOf(Math.ceil(creditsToSend / Double.valueOf(device.getMaxCreditsToSend().intValue()))).intValue();

            for (int i = 0; i < nOrderDetails; i ++) {
                OrderDetail orderDetail = new OrderDetail();
                OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

                // Only the last detail takes the remainder. With 12 credits and a cap of 5, the
                // first two carry 5 each and the last 12 − 5·2 = 2. When credits divide evenly,
                // e.g. 15, the remainder equals the cap (15 − 10 = 5), so in this branch the
                // quantities always sum to creditsToSend.
                if (i == nOrderDetails - 1) {
                    int supposedTotalCredits = device.getMaxCreditsToSend() * (nOrderDetails - 1);
                    int remaining = creditsToSend - supposedTotalCredits;
                    if (remaining == 0) {
                        orderDetail.setQuantity(device.getMaxCreditsToSend());
                    } else {
                        orderDetail.setQuantity(remaining);
                    }
                } else {
                    orderDetail.setQuantity(device.getMaxCreditsToSend());
                }
                // Each detail's amount is the per-credit rate, not a line total; the
                // credit-counter builders below compute values as quantity times amount.
                orderDetail.setAmount(device.getMoneyInConversionRate());
                orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE);
                orderDetail.setOrderMaster(orderMaster);

                orderDetailDevice.setDevice(device);
                orderDetailDevice.setDeviceName(device.getName());
                orderDetailDevice.setDeviceSerial(device.getSerial());
                orderDetailDevice.setDeviceType(device.getDeviceType());
                orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
                orderDetailDevice.setHasHopper(device.getHasHopper());
                orderDetailDevice.setOrderDetail(orderDetail);
                orderDetail.setOrderDetailDevice(orderDetailDevice);

                orderDetail.setCreatedBy(currentUser);
                orderDetail.setUpdatedBy(currentUser);
                orderDetail.setCreatedDate(currentTime);
                orderDetail.setUpdatedDate(currentTime);
                orderDetail.setStatus(StatusDefinedValue.ENABLED);

                orderDetails.add(orderDetail);
            }

        } else {
            // Reached when the cap is 0 or is at least the credit count; all credits, possibly
            // zero, go into a single detail.
            OrderDetail orderDetail = new OrderDetail();
            OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

            orderDetail.setQuantity(creditsToSend);
            orderDetail.setAmount(device.getMoneyInConversionRate());
            orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE);
            orderDetail.setOrderMaster(orderMaster);

            orderDetailDevice.setDevice(device);
            orderDetailDevice.setDeviceName(device.getName());
            orderDetailDevice.setDeviceSerial(device.getSerial());
            orderDetailDevice.setDeviceType(device.getDeviceType());
            orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
            orderDetailDevice.setHasHopper(device.getHasHopper());
            orderDetailDevice.setOrderDetail(orderDetail);
            orderDetail.setOrderDetailDevice(orderDetailDevice);

            orderDetail.setCreatedBy(currentUser);
            orderDetail.setUpdatedBy(currentUser);
            orderDetail.setCreatedDate(currentTime);
            orderDetail.setUpdatedDate(currentTime);
            orderDetail.setStatus(StatusDefinedValue.ENABLED);

            orderDetails.add(orderDetail);
        }

        // Details are attached only after all are built; each already points back at this master.
        orderMaster.setOrderDetails(orderDetails);

        return orderMaster;
    }

    /**
     * Records a payout from a device. The master has zero total and paid amounts and carries the
     * payout as its returned amount. It is created already PAID together with a single
     * PAID_CREDITS_OUT_FROM_DEVICE detail.
     */
    public static OrderMaster buildEntityFromBillingRequestForPaidCreditsOut(BoxBalance boxBalance, User user, Pos pos, Device device, Double paidBackAmount) {
        OrderMaster orderMaster = new OrderMaster();
        OrderMasterUser orderMasterUser = new OrderMasterUser();
        OrderMasterPos orderMasterPos = new OrderMasterPos();
        // As in the credits-in builder, the audit user is the box balance's user rather than the
        // user parameter.
        User currentUser = boxBalance.getUser();
        Instant currentTime = Instant.now();

        orderMasterUser.setUser(user);
        orderMasterUser.setUsername(user.getUsername());
        orderMasterUser.setName(user.getName());
        orderMasterUser.setLastName(user.getLastName());
        orderMasterUser.setRole(user.getRole());
        orderMasterUser.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterUser(orderMasterUser);

        orderMasterPos.setPos(pos);
        orderMasterPos.setName(pos.getName());
        orderMasterPos.setAddress(pos.getAddress());
        orderMasterPos.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterPos(orderMasterPos);

        orderMaster.setBoxBalance(boxBalance);
        // Total and paid are zero because nothing is bought; only the returned amount carries
        // value.
        orderMaster.setTotalAmount(0D);
        orderMaster.setPaidAmount(0D);
        orderMaster.setReturnedAmount(paidBackAmount);
        orderMaster.setTransactionDate(currentTime);
        orderMaster.setCreatedBy(currentUser);
        orderMaster.setUpdatedBy(currentUser);
        orderMaster.setCreatedDate(currentTime);
        orderMaster.setUpdatedDate(currentTime);
        // Master and detail are both created PAID, unlike the ENABLED status of the credits-in
        // records.
        orderMaster.setStatus(StatusDefinedValue.PAID);

        ArrayList<OrderDetail> orderDetails = new ArrayList<>();

        OrderDetail orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        // Quantity 1 with the whole payout as the amount, so quantity × amount equals the payout.
        orderDetail.setQuantity(1);
        orderDetail.setAmount(paidBackAmount);
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE);
        orderDetail.setOrderMaster(orderMaster);

        orderDetailDevice.setDevice(device);
        orderDetailDevice.setDeviceName(device.getName());
        orderDetailDevice.setDeviceSerial(device.getSerial());
        orderDetailDevice.setDeviceType(device.getDeviceType());
        orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        orderDetailDevice.setHasHopper(device.getHasHopper());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.PAID);

        orderDetails.add(orderDetail);

        orderMaster.setOrderDetails(orderDetails);

        return orderMaster;
    }

    /**
     * Records the cash loaded into a device's hopper. Total and paid both equal the device's
     * initial hopper amount, nothing is returned, and no box balance is attached.
     */
    public static OrderMaster buildEntityFromInitialHopperAmount(User user, Pos pos, Device device) {
        OrderMaster orderMaster = new OrderMaster();
        OrderMasterUser orderMasterUser = new OrderMasterUser();
        OrderMasterPos orderMasterPos = new OrderMasterPos();
        Instant currentTime = Instant.now();

        orderMasterUser.setUser(user);
        orderMasterUser.setUsername(user.getUsername());
        orderMasterUser.setName(user.getName());
        orderMasterUser.setLastName(user.getLastName());
        orderMasterUser.setRole(user.getRole());
        orderMasterUser.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterUser(orderMasterUser);

        orderMasterPos.setPos(pos);
        orderMasterPos.setName(pos.getName());
        orderMasterPos.setAddress(pos.getAddress());
        orderMasterPos.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterPos(orderMasterPos);

        orderMaster.setTotalAmount(device.getInitialHopperAmount());
        orderMaster.setPaidAmount(device.getInitialHopperAmount());
        orderMaster.setReturnedAmount(0D);
        orderMaster.setTransactionDate(currentTime);
        // The user parameter fills both the snapshot and the audit fields, since no box balance is
        // taken.
        orderMaster.setCreatedBy(user);
        orderMaster.setUpdatedBy(user);
        orderMaster.setCreatedDate(currentTime);
        orderMaster.setUpdatedDate(currentTime);
        orderMaster.setStatus(StatusDefinedValue.ENABLED);

        ArrayList<OrderDetail> orderDetails = new ArrayList<>();

        OrderDetail orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        // The hopper amount is converted into units at the money-out rate and rounded down, e.g.
        // 100.0 at 0.25 gives 400 and 10.0 at 3.0 gives floor(3.33) = 3. Plain double division is
        // used here, and a zero rate gives Infinity, which intValue turns into Integer.MAX_VALUE.
        orderDetail.setQuantity(Double.valueOf(Math.floor(device.getInitialHopperAmount() / device.getMoneyOutConversionRate())).intValue());
        orderDetail.setAmount(device.getMoneyOutConversionRate());
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.DEVICE_INITIAL_HOPPER_AMOUNT);
        orderDetail.setOrderMaster(orderMaster);

        orderDetailDevice.setDevice(device);
        orderDetailDevice.setDeviceName(device.getName());
        orderDetailDevice.setDeviceSerial(device.getSerial());
        orderDetailDevice.setDeviceType(device.getDeviceType());
        orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        orderDetailDevice.setHasHopper(device.getHasHopper());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(user);
        orderDetail.setUpdatedBy(user);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        // The detail is PAID while the master stays ENABLED.
        orderDetail.setStatus(StatusDefinedValue.PAID);
        orderDetails.add(orderDetail);

        orderMaster.setOrderDetails(orderDetails);

        return orderMaster;
    }

    /**
     * Inverse of buildDTOFrom: scalars are copied, and associations are converted through the
     * sibling utilities' light entity builders. Null associations stay null.
     */
    public static OrderMaster buildEntityFrom(OrderMasterDTO orderMasterDTO) {
        OrderMaster orderMaster = new OrderMaster();

        BasePropertiesUtil.buildActionBaseEntityFrom(orderMaster, orderMasterDTO);

        orderMaster.setPaidAmount(orderMasterDTO.getPaidAmount());
        orderMaster.setReturnedAmount(orderMasterDTO.getReturnedAmount());
        orderMaster.setTotalAmount(orderMasterDTO.getTotalAmount());
        orderMaster.setTransactionDate(orderMasterDTO.getTransactionDate());
        orderMaster.setBoxBalance(Optional.ofNullable(orderMasterDTO.getBoxBalance()).map(BoxBalanceUtil::buildLightEntityFrom).orElse(null));
        orderMaster.setOrderMasterUser(Optional.ofNullable(orderMasterDTO.getOrderMasterUser()).map(OrderMasterUserUtil::buildLightEntityFrom).orElse(null));
        orderMaster.setOrderMasterPos(Optional.ofNullable(orderMasterDTO.getOrderMasterPos()).map(OrderMasterPosUtil::buildLightEntityFrom).orElse(null));
        // Same handling as in buildDTOFrom: a null detail list becomes a new empty list, so the
        // entity always receives a list.
        orderMaster.setOrderDetails(Optional.ofNullable(orderMasterDTO.getOrderDetails()).filter(ods -> !ods.isEmpty()).orElse(new ArrayList<>()).stream().map(OrderDetailUtil::buildLightEntityFrom).collect(Collectors.toList()));

        return orderMaster;
    }

    /**
     * Builds an entity whose box balance, user snapshot and point-of-sale snapshot are new objects
     * holding only the id from the DTO; their other fields keep their defaults, and no order
     * details are set here.
     */
    public static OrderMaster buildLightEntityFrom(OrderMasterDTO orderMasterDTO) {
        OrderMaster orderMaster = new OrderMaster();

        BasePropertiesUtil.buildActionBaseEntityFrom(orderMaster, orderMasterDTO);

        orderMaster.setPaidAmount(orderMasterDTO.getPaidAmount());
        orderMaster.setReturnedAmount(orderMasterDTO.getReturnedAmount());
        orderMaster.setTotalAmount(orderMasterDTO.getTotalAmount());

        orderMaster.setTotalAmount(orderMasterDTO.getTotalAmount());
        orderMaster.setTransactionDate(orderMasterDTO.getTransactionDate());

        if (orderMasterDTO.getBoxBalance() != null) {
            orderMaster.setBoxBalance(new BoxBalance());
            orderMaster.getBoxBalance().setId(orderMasterDTO.getBoxBalance().getId());
        }

        if (orderMasterDTO.getOrderMasterUser() != null) {
            orderMaster.setOrderMasterUser(new OrderMasterUser());
            orderMaster.getOrderMasterUser().setId(orderMasterDTO.getOrderMasterUser().getId());
        }

        if (orderMasterDTO.getOrderMasterPos() != null) {
            orderMaster.setOrderMasterPos(new OrderMasterPos());
            orderMaster.getOrderMasterPos().setId(orderMasterDTO.getOrderMasterPos().getId());
        }

        return orderMaster;
    }

    /**
     * Turns counter readings reported by a device into one order master per CreditDTO, each with
     * exactly one CREDITS_FROM_DEVICE detail. The counter type decides the price, amounts and
     * status. Bill-acceptor readings use the money-in rate and set total and paid. COUNTER_B
     * readings also set total and paid but end IGNORED. COUNTER_E readings become returned amounts
     * and end WAITING_TO_BE_PAID. All other types keep zero amounts and end IGNORED. An empty list
     * yields an empty list.
     */
    public static List<OrderMaster> buildEntitiesFromPotOGoldCredits(BoxBalance boxBalance, User user, Pos pos, Device device, List<CreditDTO> credits) {
        User currentUser = boxBalance.getUser();
        // Read before the stream, so every master and detail in the batch shares one timestamp.
        Instant currentTime = Instant.now();

        return credits.stream().map(c -> {
            OrderMaster orderMaster = new OrderMaster();
            OrderMasterUser orderMasterUser = new OrderMasterUser();
            OrderMasterPos orderMasterPos = new OrderMasterPos();
            OrderDetail orderDetail = new OrderDetail();
            OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

            // The counter value becomes the quantity unchanged; the amount chosen next is the unit
            // price.
            orderDetail.setQuantity(c.getValue());

            // equals is called on the reading's counter type, so each CreditDTO needs a non-null
            // counter type.
            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                orderDetail.setAmount(device.getMoneyInConversionRate());
            } else {
                orderDetail.setAmount(device.getMoneyOutConversionRate());
            }

            orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE);
            orderDetail.setOrderMaster(orderMaster);

            orderDetailDevice.setDevice(device);
            orderDetailDevice.setDeviceName(device.getName());
            orderDetailDevice.setDeviceSerial(device.getSerial());
            orderDetailDevice.setDeviceType(device.getDeviceType());
            orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
            orderDetailDevice.setDeviceCounterType(c.getCounterType());
            orderDetailDevice.setHasHopper(device.getHasHopper());
            orderDetailDevice.setOrderDetail(orderDetail);
            orderDetail.setOrderDetailDevice(orderDetailDevice);

            orderDetail.setCreatedBy(currentUser);
            orderDetail.setUpdatedBy(currentUser);
            orderDetail.setCreatedDate(currentTime);
            orderDetail.setUpdatedDate(currentTime);
            orderDetail.setStatus(StatusDefinedValue.ENABLED);

            // Adds to the list that a new OrderMaster already holds, so this relies on the entity
            // creating a mutable detail list when constructed.
            orderMaster.getOrderDetails().add(orderDetail);

            orderMasterUser.setUser(user);
            orderMasterUser.setUsername(user.getUsername());
            orderMasterUser.setName(user.getName());
            orderMasterUser.setLastName(user.getLastName());
            orderMasterUser.setRole(user.getRole());
            orderMasterUser.setOrderMaster(orderMaster);

            orderMaster.setOrderMasterUser(orderMasterUser);

            orderMasterPos.setPos(pos);
            orderMasterPos.setName(pos.getName());
            orderMasterPos.setAddress(pos.getAddress());
            orderMasterPos.setOrderMaster(orderMaster);

            orderMaster.setOrderMasterPos(orderMasterPos);

            // Amounts start at zero, so counter types matched by neither branch below leave a
            // zero-valued master.
            orderMaster.setPaidAmount(0.0D);
            orderMaster.setTotalAmount(0.0D);
            orderMaster.setReturnedAmount(0.0D);

            // The device counter type was copied from c just above, so both sides of this test
            // read the same value. For example, a bill-acceptor reading of 3 at a money-in rate of
            // 20.0 gives a total and paid amount of 60.0.
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_B) || c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                orderMaster.setTotalAmount(orderDetail.getQuantity() * orderDetail.getAmount());
                orderMaster.setPaidAmount(orderMaster.getTotalAmount());
            }

            // For example, a COUNTER_E reading of 10 at a money-out rate of 0.5 gives a returned
            // amount of 5.0, with total and paid left at 0.
            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_E)) {
                orderMaster.setReturnedAmount((double)orderDetail.getQuantity() * orderDetail.getAmount());

            }

            orderMaster.setTransactionDate(currentTime);
            orderMaster.setBoxBalance(boxBalance);
            orderMaster.setCreatedBy(currentUser);
            orderMaster.setUpdatedBy(currentUser);
            orderMaster.setCreatedDate(currentTime);
            orderMaster.setUpdatedDate(currentTime);
            orderMaster.setStatus(StatusDefinedValue.ENABLED);

            // Order matters here: ENABLED is set first, then this test downgrades every type other
            // than COUNTER_E and the bill acceptor. A COUNTER_B master therefore keeps its total
            // and paid amounts but ends IGNORED.
            if (!orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E) && !orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                orderMaster.setStatus(StatusDefinedValue.IGNORED);
                orderDetail.setStatus(StatusDefinedValue.IGNORED);
            }

            // COUNTER_E readings end WAITING_TO_BE_PAID on both the master and the detail.
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E)) {
                orderDetail.setStatus(StatusDefinedValue.WAITING_TO_BE_PAID);
                orderMaster.setStatus(StatusDefinedValue.WAITING_TO_BE_PAID);
            }

            return orderMaster;
        }).collect(Collectors.toList());
    }

    /**
     * Readings that come with a box balance and user are handled exactly like those of the method
     * above, by delegation.
     */
    public static List<OrderMaster> buildEntitiesFromSlotMachineCredits(BoxBalance boxBalance, User user, Pos pos, Device device, List<CreditDTO> credits) {
        return buildEntitiesFromPotOGoldCredits(boxBalance, user, pos, device, credits);
    }

    /**
     * Variant without a box balance or user: no user snapshot, no box balance, and no createdBy or
     * updatedBy are set on either the master or the detail. Prices and amounts follow the same
     * rules as the five-argument path, but a COUNTER_E reading ends ENABLED rather than
     * WAITING_TO_BE_PAID.
     */
    public static List<OrderMaster> buildEntitiesFromSlotMachineCredits(Pos pos, Device device, List<CreditDTO> credits) {
        Instant currentTime = Instant.now();

        return credits.stream().map(c -> {
            OrderMaster orderMaster = new OrderMaster();
            OrderMasterPos orderMasterPos = new OrderMasterPos();
            OrderDetail orderDetail = new OrderDetail();
            OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

            orderDetail.setQuantity(c.getValue());

            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                orderDetail.setAmount(device.getMoneyInConversionRate());
            } else {
                orderDetail.setAmount(device.getMoneyOutConversionRate());
            }

            orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE);
            orderDetail.setOrderMaster(orderMaster);

            orderDetailDevice.setDevice(device);
            orderDetailDevice.setDeviceName(device.getName());
            orderDetailDevice.setDeviceSerial(device.getSerial());
            orderDetailDevice.setDeviceType(device.getDeviceType());
            orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
            orderDetailDevice.setDeviceCounterType(c.getCounterType());
            orderDetailDevice.setHasHopper(device.getHasHopper());
            orderDetailDevice.setOrderDetail(orderDetail);
            orderDetail.setOrderDetailDevice(orderDetailDevice);

            // Only dates are stamped; with no user in this overload, the audit user fields stay
            // unset.
            orderDetail.setCreatedDate(currentTime);
            orderDetail.setUpdatedDate(currentTime);
            orderDetail.setStatus(StatusDefinedValue.ENABLED);

            // Relies, as in the method above, on the new master already holding a mutable detail
            // list.
            orderMaster.getOrderDetails().add(orderDetail);

            orderMasterPos.setPos(pos);
            orderMasterPos.setName(pos.getName());
            orderMasterPos.setAddress(pos.getAddress());
            orderMasterPos.setOrderMaster(orderMaster);

            orderMaster.setOrderMasterPos(orderMasterPos);

            orderMaster.setPaidAmount(0.0D);
            orderMaster.setTotalAmount(0.0D);
            orderMaster.setReturnedAmount(0.0D);

            // Same amount rules as the five-argument path: bill-acceptor and COUNTER_B readings
            // set total and paid to quantity × amount.
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_B) || c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                orderMaster.setTotalAmount(orderDetail.getQuantity() * orderDetail.getAmount());
                orderMaster.setPaidAmount(orderMaster.getTotalAmount());
            }

            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_E)) {
                orderMaster.setReturnedAmount((double)orderDetail.getQuantity() * orderDetail.getAmount());
            }

            orderMaster.setTransactionDate(currentTime);
            orderMaster.setCreatedDate(currentTime);
            orderMaster.setUpdatedDate(currentTime);
            orderMaster.setStatus(StatusDefinedValue.ENABLED);

            if (!orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E) && !orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                orderMaster.setStatus(StatusDefinedValue.IGNORED);
                orderDetail.setStatus(StatusDefinedValue.IGNORED);
            }

            // For COUNTER_E both statuses end ENABLED, the value already set above, so these
            // readings stay active instead of being marked WAITING_TO_BE_PAID.
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E)) {
                orderDetail.setStatus(StatusDefinedValue.ENABLED);
                orderMaster.setStatus(StatusDefinedValue.ENABLED);
            }

            return orderMaster;
        }).collect(Collectors.toList());
    }

    /**
     * Records an approved collection of cash from a device. The collector's user becomes the user
     * snapshot, and the collection's point of sale and device fill the other snapshots. Total and
     * paid both equal the collected amount, with one DEVICE_COLLECTION_APPROVED detail of quantity
     * 1 holding that amount. No box balance is attached.
     */
    public static OrderMaster buildEntityFromApprovedCollection(Collection collection) {
        OrderMaster orderMaster = new OrderMaster();
        OrderMasterUser orderMasterUser = new OrderMasterUser();
        OrderMasterPos orderMasterPos = new OrderMasterPos();
        // Audit fields use the collection's updatedBy user, while the user snapshot below is the
        // collector's user.
        User currentUser = collection.getUpdatedBy();
        Instant currentTime = Instant.now();

        // The collection must have a collector with a user, a point of sale and a device, since
        // each is dereferenced without a null check.
        orderMasterUser.setUser(collection.getCollector().getUser());
        orderMasterUser.setUsername(collection.getCollector().getUser().getUsername());
        orderMasterUser.setName(collection.getCollector().getUser().getName());
        orderMasterUser.setLastName(collection.getCollector().getUser().getLastName());
        orderMasterUser.setRole(collection.getCollector().getUser().getRole());
        orderMasterUser.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterUser(orderMasterUser);

        orderMasterPos.setPos(collection.getPos());
        orderMasterPos.setName(collection.getPos().getName());
        orderMasterPos.setAddress(collection.getPos().getAddress());
        orderMasterPos.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterPos(orderMasterPos);

        orderMaster.setTotalAmount(collection.getCollectedAmount());
        orderMaster.setPaidAmount(collection.getCollectedAmount());
        orderMaster.setReturnedAmount(0D);
        orderMaster.setTransactionDate(currentTime);
        orderMaster.setCreatedBy(currentUser);
        orderMaster.setUpdatedBy(currentUser);
        orderMaster.setCreatedDate(currentTime);
        orderMaster.setUpdatedDate(currentTime);
        orderMaster.setStatus(StatusDefinedValue.ENABLED);

        ArrayList<OrderDetail> orderDetails = new ArrayList<>();

        OrderDetail orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        orderDetail.setQuantity(1);
        orderDetail.setAmount(collection.getCollectedAmount());
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.DEVICE_COLLECTION_APPROVED);
        orderDetail.setOrderMaster(orderMaster);

        orderDetailDevice.setDevice(collection.getDevice());
        orderDetailDevice.setDeviceName(collection.getDevice().getName());
        orderDetailDevice.setDeviceSerial(collection.getDevice().getSerial());
        orderDetailDevice.setDeviceType(collection.getDevice().getDeviceType());
        orderDetailDevice.setInitialHopperAmount(collection.getDevice().getInitialHopperAmount());
        orderDetailDevice.setHasHopper(collection.getDevice().getHasHopper());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.ENABLED);
        orderDetails.add(orderDetail);

        orderMaster.setOrderDetails(orderDetails);

        return orderMaster;
    }

    /**
     * Same shape as the approved case, but every amount is zero and the detail type is
     * DEVICE_COLLECTION_DENIED, so the denial is recorded with no value.
     */
    public static OrderMaster buildEntityFromDeniedCollection(Collection collection) {
        OrderMaster orderMaster = new OrderMaster();
        OrderMasterUser orderMasterUser = new OrderMasterUser();
        OrderMasterPos orderMasterPos = new OrderMasterPos();
        User currentUser = collection.getUpdatedBy();
        Instant currentTime = Instant.now();

        orderMasterUser.setUser(collection.getCollector().getUser());
        orderMasterUser.setUsername(collection.getCollector().getUser().getUsername());
        orderMasterUser.setName(collection.getCollector().getUser().getName());
        orderMasterUser.setLastName(collection.getCollector().getUser().getLastName());
        orderMasterUser.setRole(collection.getCollector().getUser().getRole());
        orderMasterUser.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterUser(orderMasterUser);

        orderMasterPos.setPos(collection.getPos());
        orderMasterPos.setName(collection.getPos().getName());
        orderMasterPos.setAddress(collection.getPos().getAddress());
        orderMasterPos.setOrderMaster(orderMaster);
        orderMaster.setOrderMasterPos(orderMasterPos);

        // Total, paid and returned are all zero, and the detail amount below is zero too, so
        // quantity × amount also comes to 0.
        orderMaster.setTotalAmount(0D);
        orderMaster.setPaidAmount(0D);
        orderMaster.setReturnedAmount(0D);
        orderMaster.setTransactionDate(currentTime);
        orderMaster.setCreatedBy(currentUser);
        orderMaster.setUpdatedBy(currentUser);
        orderMaster.setCreatedDate(currentTime);
        orderMaster.setUpdatedDate(currentTime);
        orderMaster.setStatus(StatusDefinedValue.ENABLED);

        ArrayList<OrderDetail> orderDetails = new ArrayList<>();

        OrderDetail orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        orderDetail.setQuantity(1);
        orderDetail.setAmount(0D);
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.DEVICE_COLLECTION_DENIED);
        orderDetail.setOrderMaster(orderMaster);

        orderDetailDevice.setDevice(collection.getDevice());
        orderDetailDevice.setDeviceName(collection.getDevice().getName());
        orderDetailDevice.setDeviceSerial(collection.getDevice().getSerial());
        orderDetailDevice.setDeviceType(collection.getDevice().getDeviceType());
        orderDetailDevice.setInitialHopperAmount(collection.getDevice().getInitialHopperAmount());
        orderDetailDevice.setHasHopper(collection.getDevice().getHasHopper());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.ENABLED);
        orderDetails.add(orderDetail);

        orderMaster.setOrderDetails(orderDetails);

        return orderMaster;
    }
}
