/*
 * Stores and reports orders: read methods pass their filters to OrderRepository in read-only
 * transactions, while each write comes in two forms, a retried public method that hands the work
 * to IReverseProxyService and a matching *Tx method that does the work in a transaction rolled
 * back on any exception. The *Tx creators all go through createOrder, which saves the order first
 * and then its user, POS, details, detail devices and optional command records. Payment and
 * confirmation cleanup run native SQL updates through a Hibernate Session unwrapped from the
 * shared EntityManager. updateBoxBalanceFrom adds an order's amounts to its box balance.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.CommandReceived;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Device;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailCommandReceived;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.OrderPos;
import com.privora.core.entities.OrderUser;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.CommandToSendUtil;
import com.privora.core.entities.util.OrderDetailCommandReceivedUtil;
import com.privora.core.repository.BoxBalanceRepository;
import com.privora.core.repository.CommandToSendRepository;
import com.privora.core.repository.OrderDetailCommandReceivedRepository;
import com.privora.core.repository.OrderDetailDeviceRepository;
import com.privora.core.repository.OrderDetailRepository;
import com.privora.core.repository.OrderPosRepository;
import com.privora.core.repository.OrderRepository;
import com.privora.core.repository.OrderUserRepository;
import com.privora.core.service.IOrderService;
import com.privora.core.service.IReverseProxyService;
import com.privora.core.util.OrderServiceCreateOrderParams;

import jakarta.persistence.EntityManager;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderService implements IOrderService {

    private final IReverseProxyService reverseProxyService;
    /**
     * Unwrapped to a Hibernate Session wherever native SQL updates are run (payback marking and
     * confirmation cleanup).
     */
    private final EntityManager entityManager;
    private final OrderRepository orderRepository;
    private final OrderUserRepository orderUserRepository;
    private final OrderPosRepository orderPosRepository;
    private final OrderDetailRepository orderDetailRepository;
    private final OrderDetailDeviceRepository orderDetailDeviceRepository;
    private final CommandToSendRepository commandToSendRepository;
    private final BoxBalanceRepository boxBalanceRepository;
    private final OrderDetailCommandReceivedRepository orderDetailCommandReceivedRepository;

    public OrderService(IReverseProxyService reverseProxyService, EntityManager entityManager, OrderRepository orderRepository, OrderUserRepository orderUserRepository, OrderPosRepository orderPosRepository, OrderDetailRepository orderDetailRepository, OrderDetailDeviceRepository orderDetailDeviceRepository, CommandToSendRepository commandToSendRepository, BoxBalanceRepository boxBalanceRepository, OrderDetailCommandReceivedRepository orderDetailCommandReceivedRepository) {
        this.reverseProxyService = reverseProxyService;
        this.entityManager = entityManager;
        this.orderRepository = orderRepository;
        this.orderUserRepository = orderUserRepository;
        this.orderPosRepository = orderPosRepository;
        this.orderDetailRepository = orderDetailRepository;
        this.orderDetailDeviceRepository = orderDetailDeviceRepository;
        this.commandToSendRepository = commandToSendRepository;
        this.boxBalanceRepository = boxBalanceRepository;
        this.orderDetailCommandReceivedRepository = orderDetailCommandReceivedRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long posId, String deviceType, Long companyId, Instant from, Instant to, Pageable pageable) {
        // The repository takes companyId first and deviceId fourth, so the arguments are reordered
        // here; the other filtered queries below reorder the same way, and swapping two same-typed
        // positions would silently change the filter.
        return orderRepository.findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId,posId,deviceType,deviceId,from,to,pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long posId, String deviceType, Long companyId, Instant from, Instant to) {
        return orderRepository.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId,posId,deviceType,deviceId,from,to);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllPosesByDeviceType(Long companyId, String deviceType) {
        return orderRepository.findAllPosesByDeviceType(companyId,deviceType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllDevicesByDeviceTypeAndPosId(Long companyId, Long posId, String deviceType) {
        return orderRepository.findAllDevicesByDeviceTypeAndPosId(companyId,posId,deviceType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllPosesGroupedByPoses(Long companyId) {
        return orderRepository.findAllPosesGroupedByPoses(companyId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId) {
        return orderRepository.findAllUsersGroupedByPosesAndUsers(companyId,posId);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to, Pageable pageable) {
        return orderRepository.findAllBenefitsByUserIdAndPosIdAndDateRange(companyId, userId,posId, from, to,pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to) {
        return orderRepository.findTotalBenefitsByUserIdAndPosIdAndDateRange(companyId, userId, posId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long posId, String deviceType, Long companyId, Instant from, Instant to, Pageable pageable) {
        return orderRepository.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId, posId, deviceType, deviceId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long deviceId, Long posId, String deviceType, Long companyId, Instant from, Instant to) {
        return orderRepository.findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId, posId, deviceType, deviceId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllBenefitsByPosIdAndDateRange(Long posId, Long companyId, Instant from, Instant to, Pageable pageable) {
        return orderRepository.findAllBenefitsByPosIdAndDateRange(companyId, posId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalBenefitsByPosIdAndDateRange(Long posId, Long companyId, Instant from, Instant to) {
        return orderRepository.findTotalBenefitsByPosIdAndDateRange(companyId, posId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllByUserIdAndPosIdAndDateRange(Long userId, Long posId, Long companyId, Instant from, Instant to, String status,Pageable pageable) {
        return orderRepository.findAllByUserIdAndPosIdAndDateRange(companyId,userId,posId,from,to,status,pageable);
    }

    /**
     * Any Exception from the proxy call triggers a retry, up to 10 attempts in total with a fixed
     * 500 ms pause, so the last failure surfaces after about 4.5 s of waiting; the other proxied
     * write methods below use the same policy.
     */
    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public Order create(Order order) {
        return reverseProxyService.orderServiceCreate(order);
    }

    @Transactional(rollbackFor = Exception.class)
    public Order createTx(Order order) {
        // Neither a command nor the command-sending flag is set here; createOrder unboxes that
        // flag, so this path works only if OrderServiceCreateOrderParams supplies a non-null
        // default.
        OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
        params.setOrder(order);
        return createOrder(params);
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public Order update(Order order) {
        return reverseProxyService.orderServiceUpdate(order);
    }

    @Transactional(rollbackFor = Exception.class)
    public Order updateTx(Order order) {
        // The timestamp is set before saving so the same value can be copied onto every detail
        // below.
        order.setUpdatedDate(
            Instant.now()
        );
        Order updatedOrder = orderRepository.save(order);
        // Each detail takes the order's status, update time and late-confirm flag and is saved on
        // its own; a null details list on the saved order would throw here.
        updatedOrder.getOrderDetails().forEach(od -> {
            od.setStatus(
                updatedOrder.getStatus()
            );
            od.setUpdatedDate(
                updatedOrder.getUpdatedDate()
            );
            od.setLateConfirm(
                updatedOrder.getLateConfirm()
            );
            orderDetailRepository.save(od);
        });
        // Status is compared with equals, so it must be non-null; only an ENABLED order touches
        // the box balance, and running updateTx twice on the same ENABLED order adds its amounts
        // twice.
        if(updatedOrder.getStatus().equals(StatusDefinedValue.ENABLED)) {
            updateBoxBalanceFrom(updatedOrder);
        }
        return updatedOrder;
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public Map<CommandReceived, List<Order>> createAllFromCommandsReceived(Map<CommandReceived, List<Order>> commandReceivedOrdersMap) {
        return reverseProxyService.orderServiceCreateAllFromCommandsReceived(commandReceivedOrdersMap);
    }

    @Transactional(rollbackFor = Exception.class)
    public Map<CommandReceived, List<Order>> createAllFromCommandsReceivedTx(Map<CommandReceived, List<Order>> commandReceivedOrdersMap) {
        // Each command's orders are created one at a time and linked to that command through
        // createOrder; because all of it runs in one transaction that rolls back on any exception,
        // one failing order undoes the whole batch. The result is a new HashMap keyed by the same
        // CommandReceived instances, so input order is not kept.
        HashMap<CommandReceived, List<Order>> result = new HashMap<>();
        commandReceivedOrdersMap.entrySet().stream()
            .map(entry -> {
                List<Order> createdOrders = entry.getValue().stream().map(order -> {
                    OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
                    params.setOrder(order);
                    params.setCommandReceived(entry.getKey());
                    return createOrder(params);
                }).collect(Collectors.toList());
                return new AbstractMap.SimpleEntry<>(entry.getKey(), createdOrders);
            })
            .forEach(entry -> result.put(entry.getKey(), entry.getValue()));
        return result;
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public List<Order> createAll(List<Order> orders) {
        return reverseProxyService.orderServiceCreateAll(orders);
    }

    @Transactional(rollbackFor = Exception.class)
    public List<Order> createAllTx(List<Order> orders) {
        // this::create is a call on the object itself and bypasses the Spring proxy, so the
        // @Retryable on create does not wrap each item; each order goes straight to
        // reverseProxyService.orderServiceCreate.
        return orders.stream().map(this::create).collect(Collectors.toList());
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public List<Order> updateAll(List<Order> orders) {
        return reverseProxyService.orderServiceUpdateAll(orders);
    }

    @Transactional(rollbackFor = Exception.class)
    public List<Order> updateAllTx(List<Order> orders) {
        // As in createAllTx, this::update skips the proxy, so each order goes directly to
        // reverseProxyService.orderServiceUpdate without the per-item retry.
        return orders.stream().map(this::update).collect(Collectors.toList());
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public Order createPayBack(Order order, Device device, Long lastOrderDetailIdFromPayBack) {
        return reverseProxyService.orderServiceCreatePayBack(order, device, lastOrderDetailIdFromPayBack);
    }

    @Transactional(rollbackFor = Exception.class)
    public Order createPayBackTx(Order order, Device device, Long lastOrderDetailIdFromPayBack) {
        OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
        params.setOrder(order);
        // The new order is saved first, then earlier unpaid work for the device is marked paid,
        // then the box balance takes the incoming order's amounts, unconditionally, unlike
        // updateTx; order.getUpdatedBy() must be non-null because its id is read.
        Order savedOrder = createOrder(params);
        Session session = entityManager.unwrap(Session.class);
        updateOrderDetailStatusToPaidByDevice(session, device, lastOrderDetailIdFromPayBack, order.getUpdatedBy().getId(), order.getUpdatedDate());
        updateBoxBalanceFrom(order);
        return savedOrder;
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public Order createAndSendCredits(Order order) {
        return reverseProxyService.orderServiceCreateAndSendCredits(order);
    }

    @Transactional(rollbackFor = Exception.class)
    public Order createAndSendCreditsTx(Order order) {
        OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
        params.setOrder(order);
        // Makes createOrder queue one credits command per saved order detail.
        params.setSendCommandFromOrder(Boolean.TRUE);
        return createOrder(params);
    }

    @Override
    @Transactional(readOnly = true)
    public Object getTotalsForCollection(Long deviceId) {
        return orderRepository.getTotalsForCollection(deviceId);
    }

    @Override
    @Retryable(retryFor = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    public void cleanOrdersPendingToConfirm() {
        reverseProxyService.orderServiceCleanOrdersPendingToConfirm();
    }

    @Transactional(rollbackFor = Exception.class)
    public void cleanOrdersPendingToConfirmTx() {
        Session session = entityManager.unwrap(Session.class);

        // Credits-in details still pending five or more whole minutes after creation become
        // CONFIRMATION_FAILED; TIMESTAMPDIFF counts whole minutes, so a detail created at 10:00:00
        // is untouched at 10:04:59 and fails from 10:05:00 on.
        NativeQuery<Integer> q = session.createNativeQuery(
            " UPDATE order_details\n" +
            "    SET status = 'CONFIRMATION_FAILED', updated_date = NOW()\n" +
            "  WHERE order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n" +
            "    AND id > 0\n" +
            "    AND status = 'PENDING_FOR_CONFIRMATION'\n" +
            "    AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 5;\n",
            Integer.class
        );
        q.executeUpdate();
        // Must run after the detail update because it looks for details already in
        // CONFIRMATION_FAILED; any pending order with at least one such detail fails too,
        // including details failed by an earlier run.
        q = session.createNativeQuery(
            "   UPDATE orders o\n" +
            "      SET status = 'CONFIRMATION_FAILED', updated_date = NOW()\n" +
            "    WHERE status = 'PENDING_FOR_CONFIRMATION'\n" +
            "      AND id > 0\n" +
            "      AND EXISTS(\n" +
            "            SELECT 1\n" +
            "              FROM order_details od\n" +
            "             WHERE od.order_id = o.id\n" +
            "               AND od.status = 'CONFIRMATION_FAILED'\n" +
            "          )\n",
            Integer.class
        );
        q.executeUpdate();
    }

    /**
     * Builds the whole order graph from the params: order, optional command-sending flag and
     * optional received command.
     */
    private Order createOrder(OrderServiceCreateOrderParams params) {
        // vars
        Order order = params.getOrder();
        Boolean sendCommandFromOrder = params.getSendCommandFromOrder();
        CommandReceived commandReceived = params.getCommandReceived();
        List<OrderDetail> orderDetails = order.getOrderDetails();
        // The three relations are detached before the first save so the order row is written alone
        // and gets its id; each child is then pointed at the saved order and saved separately. The
        // caller's order object is left with these relations set to null.
        order.setOrderDetails(null);
        OrderUser orderUser = order.getOrderUser();
        order.setOrderUser(null);
        OrderPos orderPos = order.getOrderPos();
        order.setOrderPos(null);
        // guardar order & relaciones
        Order savedOrder = orderRepository.save(order);
        // The order user is optional and skipped when null.
        if(orderUser != null) {
            orderUser.setOrder(savedOrder);
            orderUserRepository.save(orderUser);
        }
        // Unlike the user, the POS is required; a null orderPos throws here, inside the
        // transaction, and rolls it back.
        orderPos.setOrder(savedOrder);
        orderPosRepository.save(orderPos);
        for(OrderDetail od: orderDetails) {
            od.setOrder(savedOrder);
            OrderDetailDevice orderDetailDevice = od.getOrderDetailDevice();
            // The device is detached so the detail is saved first; the device is then linked to
            // the saved detail, so every detail must carry an OrderDetailDevice.
            od.setOrderDetailDevice(null);
            OrderDetail savedOrderDetail =  orderDetailRepository.save(od);
            orderDetailDevice.setOrderDetail(savedOrderDetail);
            orderDetailDeviceRepository.save(orderDetailDevice);
            // si aplica, crear  comando para enviar a la API
            if(sendCommandFromOrder) {
                CommandToSend commandToSend = CommandToSendUtil.buildCreditsCommandToSend(savedOrderDetail, orderDetailDevice, order);
                commandToSendRepository.save(commandToSend);
            }
            // si aplica, crear el orderDetail_CommandsReceived
            if(commandReceived != null) {
                // Records which received command produced this detail, so each detail of the order
                // gets its own link row.
                OrderDetailCommandReceived orderDetailCommandReceived = OrderDetailCommandReceivedUtil.buildFromOrderDetail(savedOrderDetail, commandReceived);
                orderDetailCommandReceivedRepository.save(orderDetailCommandReceived);
            }
        }
        return savedOrder;
    }

    private void updateOrderDetailStatusToPaidByDevice(Session session, Device device, Long lastOrderDetailIdFromPayBack, Long currentUserId, Instant currentTime) {
        // Orders are updated before their details because this subquery selects details still
        // WAITING_TO_BE_PAID; doing the details first would leave nothing to match. For example,
        // with a limit of 120 and waiting details 100 and 130 on the device, an order holding
        // detail 100 becomes PAID even if it also holds 130.
        NativeQuery<Integer> q = session.createNativeQuery(
            "   UPDATE orders o\n" +
            "      SET status = 'PAID',\n" +
            "      updated_by_id = :currentUserId,\n" +
            "      updated_date = :updatedDate\n" +
            "WHERE status = 'WAITING_TO_BE_PAID'\n" +
            "  AND id IN (\n" +
            "                  SELECT od.order_id\n" +
            "                    FROM order_details od\n" +
            "              INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n" +
            "                   WHERE od.status = 'WAITING_TO_BE_PAID'\n" +
            "                     AND odd.device_id = :deviceId\n" +
            "                     AND od.id <= :lastOrderDetailIdFromPayBack\n" +
            "            )\n",
            Integer.class
        ).setParameter("deviceId", device.getId()).setParameter("lastOrderDetailIdFromPayBack", lastOrderDetailIdFromPayBack).setParameter("currentUserId", currentUserId).setParameter("updatedDate", currentTime);
        q.executeUpdate();
        // Marks only the device's waiting details with id at most the limit; in the example above
        // detail 100 becomes PAID and 130 stays waiting.
        q = session.createNativeQuery(
            "UPDATE order_details od\n" +
            "   SET status = 'PAID',\n" +
            "       updated_by_id = :currentUserId,\n" +
            "       updated_date = :updatedDate\n" +
            " WHERE status = 'WAITING_TO_BE_PAID'\n" +
            "  AND id <= :lastOrderDetailIdFromPayBack\n" +
            "  AND id IN (\n" +
            "              SELECT odd.order_detail_id\n" +
            "                FROM order_detail_devices odd\n" +
            "               WHERE odd.device_id = :deviceId\n" +
            "                 AND odd.order_detail_id = od.id\n" +
            "            )\n",
            Integer.class
        ).setParameter("deviceId", device.getId()).setParameter("lastOrderDetailIdFromPayBack", lastOrderDetailIdFromPayBack).setParameter("currentUserId", currentUserId).setParameter("updatedDate", currentTime);
        q.executeUpdate();
    }

    /**
     * Not transactional itself, so it joins the caller's transaction; the order must carry a box
     * balance.
     */
    @Override
    public BoxBalance updateBoxBalanceFrom(Order order) {
        BoxBalance boxBalance = order.getBoxBalance();
        boxBalance.setTotalReturnedAmount(
            boxBalance.getTotalReturnedAmount() + order.getReturnedAmount()
        );
        boxBalance.setTotalPaidAmount(
            boxBalance.getTotalPaidAmount() + order.getPaidAmount()
        );
        boxBalance.setTotalSoldAmount(
            boxBalance.getTotalSoldAmount() + order.getTotalAmount()
        );
        // Current cash grows by what was paid minus what was returned: with current 100, paid 50
        // and returned 20, it becomes 130, while total sold grows by the full order total.
        boxBalance.setCurrentAmount(
            boxBalance.getCurrentAmount() + order.getPaidAmount() - order.getReturnedAmount()
        );
        return boxBalanceRepository.save(boxBalance);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Order> findEnabledById(Long id) {
        return orderRepository.findByIdAndStatus(id, StatusDefinedValue.ENABLED);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Order> findByIdAndStatuses(Long id, List<StatusDefinedValue> statuses) {
        // The list is turned into an array for the repository call; an empty list yields an empty
        // array.
        return orderRepository.findByIdAndStatuses(id, statuses.toArray(new StatusDefinedValue[0]));
    }
}
