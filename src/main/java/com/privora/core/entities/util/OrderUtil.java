/*
 * Converts Order entities to and from OrderDto, and builds new Order graphs for device billing,
 * payouts, initial hopper loads, counter readings and collection outcomes. The mapping methods
 * come in light forms, which carry only association ids, and full forms, which hand each
 * association to its own util. Each builder creates an Order whose detail list holds an
 * OrderDetail linked to an OrderDetailDevice snapshot. Most builders also attach OrderUser and
 * OrderPos snapshots, linked in both directions. They stamp every timestamp from a single Instant
 * and end by choosing a status. Every method is static and no state is shared between calls.
 */
package com.privora.core.entities.util;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.Collection;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.OrderPos;
import com.privora.core.entities.OrderUser;
import com.privora.core.entities.Pos;
import com.privora.core.entities.User;
import com.privora.core.entities.counter.type.CounterTypeDefinedValue;
import com.privora.core.entities.device.firmware.DeviceFirmwareVersionDefinedValue;
import com.privora.core.entities.dto.BoxBalanceDto;
import com.privora.core.entities.dto.CmdRcvCreditDto;
import com.privora.core.entities.dto.OrderDto;
import com.privora.core.entities.dto.OrderPosDto;
import com.privora.core.entities.dto.OrderUserDto;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Util to help manipulate Order entities and DTOs
 *
 */
public class OrderUtil {

    /**
     * The private constructor keeps the class static-only, so it can never be instantiated.
     */
    private OrderUtil() {
    }

    /**
     * Instantiates a DTO only with principal properties
     *
     * @param order The entity containing info
     * @return The new OrderDto instance mapped with entity's info
     */
    public static OrderDto buildLightDtoFrom(Order order) {
        // Light mapping copies the scalar amounts and flags. Each association becomes an empty DTO
        // carrying only its id, so the related graph is not walked. A null association on the
        // entity stays null on the DTO.
        OrderDto orderDto = new OrderDto();
        // BasePropertiesUtil fills the shared action-base fields first, and the order-specific
        // fields are set after it.
        BasePropertiesUtil.buildActionBaseDtoFrom(orderDto, order);

        orderDto.setPaidAmount(order.getPaidAmount());
        orderDto.setReturnedAmount(order.getReturnedAmount());
        orderDto.setTotalAmount(order.getTotalAmount());
        orderDto.setTransactionDate(order.getTransactionDate());
        orderDto.setTesting(order.getTesting());
        orderDto.setLateConfirm(order.getLateConfirm());

        // Only the id is carried over: a box balance with id 7 becomes a new BoxBalanceDto whose
        // other fields are left unset.
        if (order.getBoxBalance() != null) {
            orderDto.setBoxBalance(new BoxBalanceDto());
            orderDto.getBoxBalance().setId(order.getBoxBalance().getId());
        }

        if (order.getOrderUser() != null) {
            orderDto.setOrderUser(new OrderUserDto());
            orderDto.getOrderUser().setId(order.getOrderUser().getId());
        }

        if (order.getOrderPos() != null) {
            orderDto.setOrderPos(new OrderPosDto());
            orderDto.getOrderPos().setId(order.getOrderPos().getId());
        }

        return orderDto;
    }

    /**
     * Instantiates a DTO with a full graph of data
     *
     * @param order the entity containing info
     * @return The new OrderDto instance mapped with entity's info
     */
    public static OrderDto buildDtoFrom(Order order) {
        // Full mapping uses the same scalar copy as buildLightDtoFrom. Each association is then
        // converted by its own util's light builder, and the detail list is mapped element by
        // element.
        OrderDto orderDto = new OrderDto();
        BasePropertiesUtil.buildActionBaseDtoFrom(orderDto, order);

        orderDto.setPaidAmount(order.getPaidAmount());
        orderDto.setReturnedAmount(order.getReturnedAmount());
        orderDto.setTotalAmount(order.getTotalAmount());
        orderDto.setTransactionDate(order.getTransactionDate());
        orderDto.setTesting(order.getTesting());
        orderDto.setLateConfirm(order.getLateConfirm());

        // Optional.ofNullable keeps a missing box balance as null rather than calling the mapper
        // with null. User and pos below follow the same pattern.
        orderDto.setBoxBalance(Optional.ofNullable(order.getBoxBalance())
                .map(BoxBalanceUtil::buildLightDtoFrom)
                .orElse(null));

        orderDto.setOrderUser(Optional.ofNullable(order.getOrderUser())
                .map(OrderUserUtil::buildLightDtoFrom)
                .orElse(null));

        orderDto.setOrderPos(Optional.ofNullable(order.getOrderPos())
                .map(OrderPosUtil::buildLightDtoFrom)
                .orElse(null));

        // A null list and an empty list both produce an empty list, never null, so consumers can
        // iterate without a null check. Each detail is converted with OrderDetailUtil's light
        // builder.
        orderDto.setOrderDetails(
                Optional.ofNullable(order.getOrderDetails())
                        .filter(ods -> !ods.isEmpty()).orElse(new ArrayList<>())
                        .stream().map(OrderDetailUtil::buildLightDtoFrom)
                        .collect(Collectors.toList()));

        return orderDto;
    }

    /**
     * Instantiates an entity according to a billing request manually made by a machine user for credits in
     *
     * @param boxBalance       The boxBalance of the user doing the billing
     * @param user             The actual user who gave the credits to be billed
     * @param pos              The actual place where the billing is being done
     * @param device           The device which soaked the credits
     * @param creditsInAmount  The amount of credits to be billed
     * @param paidAmount       The actual amount in cash given by the user to the machine user
     * @return the new order instance
     */
    public static Order buildEntityFromBillingRequestForCreditsIn(BoxBalance boxBalance,
                                                                   User user,
                                                                   Pos pos,
                                                                   Device device,
                                                                   Double creditsInAmount,
                                                                   Double paidAmount) {
        // Records a credits-in sale as a single order with one detail for the device. Both the
        // order and the detail wait for confirmation. The amounts come straight from the
        // arguments.
        Order order = new Order();
        OrderUser orderUser = new OrderUser();
        OrderPos orderPos = new OrderPos();
        // Audit fields use the owner of the box balance. The user argument is recorded only in
        // OrderUser.
        User currentUser = boxBalance.getUser();
        // One Instant feeds every timestamp on the order and its detail, so they match exactly.
        Instant currentTime = Instant.now();

        // Username, names and role are stored as copies next to the User reference, so the order
        // carries these values as they were when it was built.
        orderUser.setUser(user);
        orderUser.setUsername(user.getUsername());
        orderUser.setName(user.getName());
        orderUser.setLastName(user.getLastName());
        orderUser.setRole(user.getRole());
        // Both sides of the link are set, so the order reaches its OrderUser and the OrderUser
        // reaches its order.
        orderUser.setOrder(order);
        order.setOrderUser(orderUser);

        // The testing flag is inherited from the device, so test machines produce orders marked as
        // testing.
        order.setTesting(device.getTesting());
        order.setLateConfirm(Boolean.FALSE);

        orderPos.setPos(pos);
        orderPos.setName(pos.getName());
        orderPos.setAddress(pos.getAddress());
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);

        order.setBoxBalance(boxBalance);
        order.setTotalAmount(creditsInAmount);
        order.setPaidAmount(paidAmount);
        // This is the change given back: paying 20.0 for 15.0 of credits gives 5.0. If the payment
        // is below the credits the result is negative, and nothing here checks for that. Null
        // arguments fail when they are unboxed.
        order.setReturnedAmount(paidAmount-creditsInAmount);
        order.setTransactionDate(currentTime);

        order.setCreatedBy(currentUser);
        order.setUpdatedBy(currentUser);
        order.setCreatedDate(currentTime);
        order.setUpdatedDate(currentTime);
        // The order and its detail (set further down) both start as PENDING_FOR_CONFIRMATION.
        order.setStatus(StatusDefinedValue.PENDING_FOR_CONFIRMATION);

        // The credit count is derived from the money amount and the device's money-in rate through
        // OperationsUtil.wholeUnits. The detail then stores that count as its quantity and the
        // rate as its unit amount.
        int creditsToSend = OperationsUtil.wholeUnits(creditsInAmount, device.getMoneyInConversionRate());

        List<OrderDetail> orderDetails = new ArrayList<>();
        OrderDetail  orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        orderDetail.setQuantity(creditsToSend);
        orderDetail.setAmount(device.getMoneyInConversionRate());
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE);
        orderDetail.setOrder(order);
        orderDetail.setLateConfirm(Boolean.FALSE);

        // Device name, serial, type, hopper data and firmware are copied alongside the reference.
        // Firmware here comes from the device itself, whereas the counter builders parse it from
        // the credit message.
        orderDetailDevice.setDevice(device);
        orderDetailDevice.setDeviceName(device.getName());
        orderDetailDevice.setDeviceSerial(device.getSerial());
        orderDetailDevice.setDeviceType(device.getDeviceType());
        orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        orderDetailDevice.setHasHopper(device.getHasHopper());
        orderDetailDevice.setDeviceFirmwareVersion(device.getFirmwareVersion());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.PENDING_FOR_CONFIRMATION);

        orderDetails.add(orderDetail);
        order.setOrderDetails(orderDetails);

        return order;
    }

    /**
     * Instantiates an entity according to a billing request manually made by a machine user for paid credits out
     *
     * @param boxBalance   The boxBalance of the user doing the billing
     * @param user         The actual user who gave the credits to be billed
     * @param pos          The actual place where the billing is being done
     * @param device       The device which soaked the credits
     * @param paidBackAmount  The amount of credits that we give back in cash to the user
     * @return The new order instance
     */
    public static Order buildEntityFromBillingRequestForPaidCreditsOut(BoxBalance boxBalance,
                                                                       User user,
                                                                       Pos pos,
                                                                       Device device,
                                                                       Double paidBackAmount) {
        // Records cash paid back to the user. Total and paid are zero, and the whole payback sits
        // in the returned amount. The order is PAID at once, with no confirmation step as in
        // credits-in.
        Order order = new Order();
        OrderUser orderUser = new OrderUser();
        OrderPos orderPos = new OrderPos();
        User currentUser = boxBalance.getUser();
        Instant currentTime = Instant.now();


        orderUser.setUser(user);
        orderUser.setUsername(user.getUsername());
        orderUser.setName(user.getName());
        orderUser.setLastName(user.getLastName());
        orderUser.setRole(user.getRole());
        orderUser.setOrder(order);
        order.setOrderUser(orderUser);

        order.setTesting(device.getTesting());
        order.setLateConfirm(Boolean.FALSE);

        orderPos.setPos(pos);
        orderPos.setName(pos.getName());
        orderPos.setAddress(pos.getAddress());
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);

        order.setBoxBalance(boxBalance);
        // Nothing is charged. Paying back 40.0 gives total 0.0, paid 0.0 and returned 40.0.
        order.setTotalAmount(0.00);
        order.setPaidAmount(0.00);
        order.setReturnedAmount(paidBackAmount);
        order.setTransactionDate(currentTime);

        order.setCreatedBy(currentUser);
        order.setUpdatedBy(currentUser);
        order.setCreatedDate(currentTime);
        order.setUpdatedDate(currentTime);
        order.setStatus(StatusDefinedValue.PAID);

        List<OrderDetail> orderDetails = new ArrayList<>();
        OrderDetail  orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        // The detail is a single line of quantity 1 whose amount is the full payback. No
        // conversion rate is involved.
        orderDetail.setQuantity(1);
        orderDetail.setAmount(paidBackAmount);
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE);
        orderDetail.setOrder(order);
        orderDetail.setLateConfirm(Boolean.FALSE);

        orderDetailDevice.setDevice(device);
        orderDetailDevice.setDeviceName(device.getName());
        orderDetailDevice.setDeviceSerial(device.getSerial());
        orderDetailDevice.setDeviceType(device.getDeviceType());
        orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        orderDetailDevice.setHasHopper(device.getHasHopper());
        orderDetailDevice.setDeviceFirmwareVersion(device.getFirmwareVersion());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.PAID);

        orderDetails.add(orderDetail);
        order.setOrderDetails(orderDetails);

        return order;

    }

    /**
     * Instantiates an entity automatically made by the system for the initialHopperAmount of a machine
     *
     * @param user      The actual user who is adding this machine
     * @param pos       The actual place where the billing is being done
     * @param device    The device which soaked the credits
     * @return The new order instance
     */
    public static Order buildEntityFromInitialHopperAmount(User user, Pos pos, Device device) {
        // Records the amount a machine's hopper is loaded with. No box balance is attached. The
        // `user` argument serves both as the OrderUser and as the audit user.
        Order order = new Order();
        OrderUser orderUser = new OrderUser();
        OrderPos orderPos = new OrderPos();
        Instant currentTime = Instant.now();

        orderUser.setUser(user);
        orderUser.setUsername(user.getUsername());
        orderUser.setName(user.getName());
        orderUser.setLastName(user.getLastName());
        orderUser.setRole(user.getRole());
        orderUser.setOrder(order);
        order.setOrderUser(orderUser);

        order.setTesting(device.getTesting());
        order.setLateConfirm(Boolean.FALSE);

        orderPos.setPos(pos);
        orderPos.setName(pos.getName());
        orderPos.setAddress(pos.getAddress());
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);

        // Total and paid both equal the hopper amount and nothing is returned. A hopper of 100.0
        // gives 100.0, 100.0 and 0.0.
        order.setTotalAmount(device.getInitialHopperAmount());
        order.setPaidAmount(device.getInitialHopperAmount());
        order.setReturnedAmount(0.00);
        order.setTransactionDate(currentTime);

        // With no box balance involved, the audit fields take the user argument directly.
        order.setCreatedBy(user);
        order.setUpdatedBy(user);
        order.setCreatedDate(currentTime);
        order.setUpdatedDate(currentTime);
        order.setStatus(StatusDefinedValue.ENABLED);

        List<OrderDetail> orderDetails = new ArrayList<>();
        OrderDetail  orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        // The quantity is derived from the hopper amount and the money-out rate, not the money-in
        // rate used for credits-in. The unit amount is that same rate.
        orderDetail.setQuantity(OperationsUtil.wholeUnits(device.getInitialHopperAmount(), device.getMoneyOutConversionRate()));
        orderDetail.setAmount(device.getMoneyOutConversionRate());
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.DEVICE_INITIAL_HOPPER_AMOUNT);
        orderDetail.setOrder(order);
        orderDetail.setLateConfirm(Boolean.FALSE);

        orderDetailDevice.setDevice(device);
        orderDetailDevice.setDeviceName(device.getName());
        orderDetailDevice.setDeviceSerial(device.getSerial());
        orderDetailDevice.setDeviceType(device.getDeviceType());
        orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
        orderDetailDevice.setHasHopper(device.getHasHopper());
        orderDetailDevice.setDeviceFirmwareVersion(device.getFirmwareVersion());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(user);
        orderDetail.setUpdatedBy(user);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        // The detail is marked PAID, while the order itself was set to ENABLED above.
        orderDetail.setStatus(StatusDefinedValue.PAID);

        orderDetails.add(orderDetail);
        order.setOrderDetails(orderDetails);

        return order;
    }

    /**
     * Instantiates an entity according to a OrderDto
     *
     * @param orderDto The orderDto containing the info to map in the instance
     * @return the new Order instance
     */
    public static Order buildEntityFrom(OrderDto orderDto) {
        // Reverse of buildDtoFrom: the scalar fields are copied, and each association goes through
        // its util's light entity builder.
        Order order = new Order();
        BasePropertiesUtil.buildActionBaseEntityFrom(order, orderDto);

        order.setPaidAmount(orderDto.getPaidAmount());
        order.setReturnedAmount(orderDto.getReturnedAmount());
        order.setTotalAmount(orderDto.getTotalAmount());
        order.setTransactionDate(orderDto.getTransactionDate());
        order.setTesting(orderDto.getTesting());
        order.setLateConfirm(orderDto.getLateConfirm());

        // A null association in the DTO leaves the entity's association null. The user and pos
        // below are handled the same way.
        order.setBoxBalance(Optional.ofNullable(orderDto.getBoxBalance())
                .map(BoxBalanceUtil::buildLightEntityFrom)
                .orElse(null));

        order.setOrderUser(Optional.ofNullable(orderDto.getOrderUser())
                .map(OrderUserUtil::buildLightEntityFrom)
                .orElse(null));

        order.setOrderPos(Optional.ofNullable(orderDto.getOrderPos())
                .map(OrderPosUtil::buildLightEntityFrom)
                .orElse(null));

        // A null or empty DTO list gives an empty detail list, so the entity never receives null
        // here.
        order.setOrderDetails(
                Optional.ofNullable(orderDto.getOrderDetails())
                        .filter(ods -> !ods.isEmpty()).orElse(new ArrayList<>())
                        .stream().map(OrderDetailUtil::buildLightEntityFrom)
                        .collect(Collectors.toList()));

        return order;
    }

    /**
     * Instantiates an entity according to a OrderDto
     *
     * @param orderDto The orderDto containing the info to map in the instance
     * @return the new Order instance
     */
    public static Order buildLightEntityFrom(OrderDto orderDto) {
        // Light reverse mapping copies the scalar fields and builds stub entities holding only the
        // ids. The detail list is not touched.
        Order order = new Order();
        BasePropertiesUtil.buildActionBaseEntityFrom(order, orderDto);

        order.setPaidAmount(orderDto.getPaidAmount());
        order.setReturnedAmount(orderDto.getReturnedAmount());
        order.setTotalAmount(orderDto.getTotalAmount());
        order.setTotalAmount(orderDto.getTotalAmount());
        order.setTransactionDate(orderDto.getTransactionDate());
        order.setTesting(orderDto.getTesting());
        order.setLateConfirm(orderDto.getLateConfirm());

        // The stub BoxBalance gets only the DTO's id, and all its other fields stay at their
        // defaults. When the DTO has no box balance, nothing is set.
        if (orderDto.getBoxBalance() != null) {
            order.setBoxBalance(new BoxBalance());
            order.getBoxBalance().setId(orderDto.getBoxBalance().getId());
        }

        if (orderDto.getOrderUser() != null) {
            order.setOrderUser(new OrderUser());
            order.getOrderUser().setId(orderDto.getOrderUser().getId());
        }

        if (orderDto.getOrderPos() != null) {
            order.setOrderPos(new OrderPos());
            order.getOrderPos().setId(orderDto.getOrderPos().getId());
        }

        return order;
    }

    /**
     * Instantiates an entity according to quantity of credits for a pot of gold device
     *
     * @param boxBalance    The boxBalance of the user who owns this device
     * @param user          The user who inserted the credits in this device
     * @param pos           The pos where the device is
     * @param device        The actual device form where credits come
     * @param credits       A list with credits quantity by type
     * @return The new Orders' list that contains all needed orders for this credits quantity
     */
    public static List<Order> buildEntitiesFromPotOfGoldCredits(BoxBalance boxBalance,
                                                                User user,
                                                                Pos pos,
                                                                Device device,
                                                                List<CmdRcvCreditDto> credits) {
        // Turns each counter reading into its own order with exactly one detail, so an empty list
        // yields an empty result. Every order shares the box balance owner as audit user and the
        // same Instant. A null list fails when stream is called.
        User currentUser = boxBalance.getUser();
        Instant currentTime = Instant.now();

        return credits.stream().map(c -> {
            Order order = new Order();
            OrderUser orderUser = new OrderUser();
            OrderPos orderPos = new OrderPos();

            OrderDetail  orderDetail = new OrderDetail();
            OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

            // The quantity is the raw counter value. Bill acceptor readings take the money-in rate
            // as unit amount, and every other counter takes the money-out rate. A null counter
            // type throws NullPointerException, because equals is called on it.
            orderDetail.setQuantity(c.getValue());
            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR))
                orderDetail.setAmount(device.getMoneyInConversionRate());
            else
                orderDetail.setAmount(device.getMoneyOutConversionRate());
            orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE);
            orderDetail.setOrder(order);
            orderDetail.setLateConfirm(Boolean.FALSE);

            orderDetailDevice.setDevice(device);
            orderDetailDevice.setDeviceName(device.getName());
            orderDetailDevice.setDeviceSerial(device.getSerial());
            orderDetailDevice.setDeviceType(device.getDeviceType());
            orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
            // The counter type is stored on the device snapshot. Later checks read it either from
            // here or from c, and both hold the same value.
            orderDetailDevice.setDeviceCounterType(c.getCounterType());
            orderDetailDevice.setHasHopper(device.getHasHopper());
            // The firmware version is resolved by name from the credit message through valueOf,
            // rather than copied from the device.
            orderDetailDevice.setDeviceFirmwareVersion(DeviceFirmwareVersionDefinedValue.valueOf(c.getFirmwareVersion()));
            orderDetailDevice.setOrderDetail(orderDetail);
            orderDetail.setOrderDetailDevice(orderDetailDevice);

            orderDetail.setCreatedBy(currentUser);
            orderDetail.setUpdatedBy(currentUser);
            orderDetail.setCreatedDate(currentTime);
            orderDetail.setUpdatedDate(currentTime);
            orderDetail.setStatus(StatusDefinedValue.ENABLED);

            // This appends to the list a new Order already holds, instead of setting a fresh list
            // as the single-event builders do. That list must therefore be non-null.
            order.getOrderDetails().add(orderDetail);

            orderUser.setUser(user);
            orderUser.setUsername(user.getUsername());
            orderUser.setName(user.getName());
            orderUser.setLastName(user.getLastName());
            orderUser.setRole(user.getRole());
            orderUser.setOrder(order);
            order.setOrderUser(orderUser);

            order.setTesting(device.getTesting());
            order.setLateConfirm(Boolean.FALSE);

            orderPos.setPos(pos);
            orderPos.setName(pos.getName());
            orderPos.setAddress(pos.getAddress());
            orderPos.setOrder(order);
            order.setOrderPos(orderPos);

            // All amounts start at zero, and only the counter-type checks below fill them in.
            order.setPaidAmount(0.00);
            order.setTotalAmount(0.00);
            order.setReturnedAmount(0.00);

            // Example: a bill acceptor reading of 5 at money-in rate 10.0 gives total and paid
            // 50.0. Counter B at 3 with out rate 2.0 gives total and paid 6.0. Counter E at 4 with
            // rate 2.0 sets only returned, to 8.0.
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_B)
                    || c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                order.setTotalAmount(orderDetail.getQuantity() * orderDetail.getAmount());
                order.setPaidAmount(order.getTotalAmount());
            }

            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_E))
                order.setReturnedAmount(orderDetail.getQuantity() * orderDetail.getAmount());

            order.setTransactionDate(currentTime);
            order.setBoxBalance(boxBalance);

            order.setCreatedBy(currentUser);
            order.setUpdatedBy(currentUser);
            order.setCreatedDate(currentTime);
            order.setUpdatedDate(currentTime);
            // ENABLED is the default and the checks below may override it. They exclude each
            // other, so at most one applies, and bill acceptor readings stay ENABLED.
            order.setStatus(StatusDefinedValue.ENABLED);

            //Ignoring any counter other than E and the bill acceptor
            if (!orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E)
                    && !orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                // This also catches counter B. The amounts filled in for B above stay on the order
                // even though it is marked IGNORED.
                order.setStatus(StatusDefinedValue.IGNORED);
                orderDetail.setStatus(StatusDefinedValue.IGNORED);
            }

            //Putting any pending to be paid credits (E) in the appropriate order state
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E)) {
                // Counter E readings move to WAITING_TO_BE_PAID on both the detail and the order,
                // while their returned amount stays set.
                orderDetail.setStatus(StatusDefinedValue.WAITING_TO_BE_PAID);
                order.setStatus(StatusDefinedValue.WAITING_TO_BE_PAID);
            }

            return order;
        }).collect(Collectors.toList());
    }

    /**
     * Instantiates an entity according to quantity of credits for a slot machine device
     *
     * @param boxBalance The boxBalance of the user who owns this device
     * @param user       The user who inserted the credits in this device
     * @param pos        The pos where the device is
     * @param credits    A list with credits quantity by type
     * @return The new Orders' list that contains all needed orders for this credits quantity
     */
    public static List<Order> buildEntitiesFromSlotMachineCredits(BoxBalance boxBalance,
                                                                  User user,
                                                                  Pos pos,
                                                                  Device device,
                                                                  List<CmdRcvCreditDto> credits) {
        // Delegates unchanged, so slot machines get the same amounts and statuses as the
        // pot-of-gold builder, including WAITING_TO_BE_PAID for counter E.
        return buildEntitiesFromPotOfGoldCredits(boxBalance, user, pos, device, credits);
    }

    /**
     * Overload with no user or box balance. Entries are built per reading as in the pot-of-gold
     * builder, but without an OrderUser, a box balance or the createdBy/updatedBy fields. Counter
     * E entries end ENABLED instead of waiting.
     */
    public static List<Order> buildEntitiesFromSlotMachineCredits(Pos pos, Device device, List<CmdRcvCreditDto> credits) {
        Instant currentTime = Instant.now();

        return credits.stream().map(c -> {
            Order order = new Order();
            OrderPos orderPos = new OrderPos();

            OrderDetail  orderDetail = new OrderDetail();
            OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

            orderDetail.setQuantity(c.getValue());
            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR))
                orderDetail.setAmount(device.getMoneyInConversionRate());
            else
                orderDetail.setAmount(device.getMoneyOutConversionRate());
            orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.CREDITS_FROM_DEVICE);
            orderDetail.setOrder(order);
            orderDetail.setLateConfirm(Boolean.FALSE);

            orderDetailDevice.setDevice(device);
            orderDetailDevice.setDeviceName(device.getName());
            orderDetailDevice.setDeviceSerial(device.getSerial());
            orderDetailDevice.setDeviceType(device.getDeviceType());
            orderDetailDevice.setInitialHopperAmount(device.getInitialHopperAmount());
            orderDetailDevice.setDeviceCounterType(c.getCounterType());
            orderDetailDevice.setHasHopper(device.getHasHopper());
            orderDetailDevice.setDeviceFirmwareVersion(DeviceFirmwareVersionDefinedValue.valueOf(c.getFirmwareVersion()));
            orderDetailDevice.setOrderDetail(orderDetail);
            orderDetail.setOrderDetailDevice(orderDetailDevice);

            // Only the dates are stamped, since this overload has no user to record.
            orderDetail.setCreatedDate(currentTime);
            orderDetail.setUpdatedDate(currentTime);
            orderDetail.setStatus(StatusDefinedValue.ENABLED);

            order.getOrderDetails().add(orderDetail);

            orderPos.setPos(pos);
            orderPos.setName(pos.getName());
            orderPos.setAddress(pos.getAddress());
            orderPos.setOrder(order);
            order.setOrderPos(orderPos);

            order.setTesting(device.getTesting());
            order.setLateConfirm(Boolean.FALSE);

            order.setPaidAmount(0.00);
            order.setTotalAmount(0.00);
            order.setReturnedAmount(0.00);

            // The amounts are derived as in the pot-of-gold builder: a bill acceptor reading of 2
            // at money-in rate 5.0 gives total and paid 10.0.
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_B)
                    || c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                order.setTotalAmount(orderDetail.getQuantity() * orderDetail.getAmount());
                order.setPaidAmount(order.getTotalAmount());
            }

            if (c.getCounterType().equals(CounterTypeDefinedValue.COUNTER_E))
                order.setReturnedAmount(orderDetail.getQuantity() * orderDetail.getAmount());

            order.setTransactionDate(currentTime);

            order.setCreatedDate(currentTime);
            order.setUpdatedDate(currentTime);
            order.setStatus(StatusDefinedValue.ENABLED);

            //Ignoring any counter other than E and the bill acceptor
            if (!orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E)
                    && !orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_BILL_ACCEPTOR)) {
                order.setStatus(StatusDefinedValue.IGNORED);
                orderDetail.setStatus(StatusDefinedValue.IGNORED);
            }

            //Putting pending to be paid credits (E) as an active transaction
            if (orderDetailDevice.getDeviceCounterType().equals(CounterTypeDefinedValue.COUNTER_E)) {
                // Counter E entries are set to ENABLED, the same value as the default set earlier,
                // so they stay active. The other non-bill counters were already marked IGNORED
                // just above.
                orderDetail.setStatus(StatusDefinedValue.ENABLED);
                order.setStatus(StatusDefinedValue.ENABLED);
            }

            return order;
        }).collect(Collectors.toList());
    }

    /**
     * Instantiates a user order for an approved collection
     *
     * @param collection The approved collection from which the order will be built
     * @return The new order instance
     */
    public static Order buildEntityFromApprovedCollection(Collection collection) {
        // Records an approved collection as an order for the collector's user. The amount is the
        // collection net of giveaways and commission.
        Order order = new Order();
        OrderUser orderUser = new OrderUser();
        OrderPos orderPos = new OrderPos();
        // The audit user is whoever last updated the collection.
        User currentUser = collection.getUpdatedBy();
        Instant currentTime = Instant.now();


        // The OrderUser comes from the collection's collector user. A collection without a
        // collector fails with NullPointerException.
        orderUser.setUser(collection.getCollector().getUser());
        orderUser.setUsername(collection.getCollector().getUser().getUsername());
        orderUser.setName(collection.getCollector().getUser().getName());
        orderUser.setLastName(collection.getCollector().getUser().getLastName());
        orderUser.setRole(collection.getCollector().getUser().getRole());
        orderUser.setOrder(order);
        order.setOrderUser(orderUser);

        order.setTesting(collection.getTesting());
        order.setLateConfirm(Boolean.FALSE);

        orderPos.setPos(collection.getPos());
        orderPos.setName(collection.getPos().getName());
        orderPos.setAddress(collection.getPos().getAddress());
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);

        // The commission is a percentage of the collected amount: 10 percent of 200.0 is 20.0.
        double collectorCommission = (collection.getCollectorCommissionPercentage() / 100.0) * collection.getCollectedAmount();

        // Net example: 200.0 collected minus 30.0 given away minus 20.0 commission is 150.0. That
        // value becomes the total, the paid amount and the detail amount. If giveaways plus
        // commission exceed the collection, the result is negative, since nothing clamps it.
        double totalAmount = collection.getCollectedAmount()-collection.getGaveAwayAmount()-collectorCommission;
        order.setTotalAmount(totalAmount);
        order.setPaidAmount(totalAmount);
        order.setReturnedAmount(0.00);
        order.setTransactionDate(currentTime);

        order.setCreatedBy(currentUser);
        order.setUpdatedBy(currentUser);
        order.setCreatedDate(currentTime);
        order.setUpdatedDate(currentTime);
        order.setStatus(StatusDefinedValue.ENABLED);

        List<OrderDetail> orderDetails = new ArrayList<>();
        OrderDetail  orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        // The detail is one line of quantity 1 carrying the whole net amount.
        orderDetail.setQuantity(1);
        orderDetail.setAmount(totalAmount);
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.DEVICE_COLLECTION_APPROVED);
        orderDetail.setOrder(order);
        orderDetail.setLateConfirm(Boolean.FALSE);

        // The device snapshot is taken from the collection's device, including its firmware
        // version.
        orderDetailDevice.setDevice(collection.getDevice());
        orderDetailDevice.setDeviceName(collection.getDevice().getName());
        orderDetailDevice.setDeviceSerial(collection.getDevice().getSerial());
        orderDetailDevice.setDeviceType(collection.getDevice().getDeviceType());
        orderDetailDevice.setInitialHopperAmount(collection.getDevice().getInitialHopperAmount());
        orderDetailDevice.setHasHopper(collection.getDevice().getHasHopper());
        orderDetailDevice.setDeviceFirmwareVersion(collection.getDevice().getFirmwareVersion());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.ENABLED);

        orderDetails.add(orderDetail);
        order.setOrderDetails(orderDetails);

        return order;
    }

    /**
     * Instantiates a user order for an denied collection
     *
     * @param collection The denied collection from which the order will be built
     * @return The new order instance
     */
    public static Order buildEntityFromDeniedCollection(Collection collection) {
        // A denied collection produces the same order shape as an approved one, but every amount
        // is zero. The DEVICE_COLLECTION_DENIED detail type records the outcome.
        Order order = new Order();
        OrderUser orderUser = new OrderUser();
        OrderPos orderPos = new OrderPos();
        User currentUser = collection.getUpdatedBy();
        Instant currentTime = Instant.now();


        orderUser.setUser(collection.getCollector().getUser());
        orderUser.setUsername(collection.getCollector().getUser().getUsername());
        orderUser.setName(collection.getCollector().getUser().getName());
        orderUser.setLastName(collection.getCollector().getUser().getLastName());
        orderUser.setRole(collection.getCollector().getUser().getRole());
        orderUser.setOrder(order);
        order.setOrderUser(orderUser);

        order.setTesting(collection.getTesting());
        order.setLateConfirm(Boolean.FALSE);

        orderPos.setPos(collection.getPos());
        orderPos.setName(collection.getPos().getName());
        orderPos.setAddress(collection.getPos().getAddress());
        orderPos.setOrder(order);
        order.setOrderPos(orderPos);

        // Nothing is paid out or returned on a denied collection.
        order.setTotalAmount(0.00);
        order.setPaidAmount(0.00);
        order.setReturnedAmount(0.00);
        order.setTransactionDate(currentTime);

        order.setCreatedBy(currentUser);
        order.setUpdatedBy(currentUser);
        order.setCreatedDate(currentTime);
        order.setUpdatedDate(currentTime);
        order.setStatus(StatusDefinedValue.ENABLED);

        List<OrderDetail> orderDetails = new ArrayList<>();
        OrderDetail  orderDetail = new OrderDetail();
        OrderDetailDevice orderDetailDevice = new OrderDetailDevice();

        // Quantity 1 with amount 0, so quantity times amount agrees with the zero total.
        orderDetail.setQuantity(1);
        orderDetail.setAmount(.00);
        orderDetail.setOrderDetailType(OrderDetailTypeDefinedValue.DEVICE_COLLECTION_DENIED);
        orderDetail.setOrder(order);
        orderDetail.setLateConfirm(Boolean.FALSE);

        orderDetailDevice.setDevice(collection.getDevice());
        orderDetailDevice.setDeviceName(collection.getDevice().getName());
        orderDetailDevice.setDeviceSerial(collection.getDevice().getSerial());
        orderDetailDevice.setDeviceType(collection.getDevice().getDeviceType());
        orderDetailDevice.setInitialHopperAmount(collection.getDevice().getInitialHopperAmount());
        orderDetailDevice.setHasHopper(collection.getDevice().getHasHopper());
        orderDetailDevice.setDeviceFirmwareVersion(collection.getDevice().getFirmwareVersion());
        orderDetailDevice.setOrderDetail(orderDetail);
        orderDetail.setOrderDetailDevice(orderDetailDevice);

        orderDetail.setCreatedBy(currentUser);
        orderDetail.setUpdatedBy(currentUser);
        orderDetail.setCreatedDate(currentTime);
        orderDetail.setUpdatedDate(currentTime);
        orderDetail.setStatus(StatusDefinedValue.ENABLED);

        orderDetails.add(orderDetail);
        order.setOrderDetails(orderDetails);

        return order;
    }

}
