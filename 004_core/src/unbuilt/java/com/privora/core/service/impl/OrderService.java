/*
 * Records orders with their children (user, point of sale, details and each detail's device link),
 * updates orders, settles pay-backs, fails stale confirmations and keeps a box balance's running
 * totals. It also serves read-only report queries straight from OrderRepository. Each public write
 * operation comes in two forms: a retried method that hands the call to IReverseProxyService, and
 * a matching Tx method that does the database work inside one transaction rolled back on any
 * exception. createTx, createPayBackTx, createAndSendCreditsTx and createAllFromCommandsReceivedTx
 * build their rows through createOrder, which saves the order first and then links each child to
 * it. Pay-backs and ENABLED updates then add the order's amounts to its BoxBalance, and native
 * updates run on the Hibernate Session unwrapped from the shared EntityManager.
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

import java.time.Instant;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Every collaborator is constructor-injected into a final field, so the bean holds no mutable
 * state of its own between calls.
 */
@Service
public class OrderService implements IOrderService {

  /**
   * Target of every retried public write method; whatever it returns is passed back to the caller
   * unchanged.
   */
  private final IReverseProxyService reverseProxyService;

  /**
   * Unwrapped to a Hibernate Session by the native-SQL steps, so those updates run in the
   * surrounding Tx method's transaction.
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

  public OrderService(IReverseProxyService reverseProxyService, EntityManager entityManager,
      OrderRepository orderRepository, OrderUserRepository orderUserRepository,
      OrderPosRepository orderPosRepository,
      OrderDetailRepository orderDetailRepository,
      OrderDetailDeviceRepository orderDetailDeviceRepository,
      CommandToSendRepository commandToSendRepository,
      BoxBalanceRepository boxBalanceRepository,
      OrderDetailCommandReceivedRepository orderDetailCommandReceivedRepository) {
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

  /**
   * Each read-only finder from here to findAllByUserIdAndPosIdAndDateRange passes its arguments,
   * in the same order, to the OrderRepository query of the same name and returns its rows or page
   * untouched.
   */
  @Override
  @Transactional(readOnly = true)
  public Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId,
      Long posId, String deviceType, Long deviceId, Instant from, Instant to, Pageable pageable) {
    return this.orderRepository.findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId,
        posId, deviceType, deviceId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
      Long companyId, Long posId, String deviceType, Long deviceId, Instant from, Instant to) {
    return this.orderRepository.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        companyId, posId, deviceType, deviceId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPosesByDeviceType(Long companyId, final String deviceType) {
    return this.orderRepository.findAllPosesByDeviceType(companyId, deviceType);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllDevicesByDeviceTypeAndPosId(Long companyId, Long posId,
      final String deviceType) {
    return this.orderRepository.findAllDevicesByDeviceTypeAndPosId(companyId, posId, deviceType);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllPosesGroupedByPoses(Long companyId) {
    return this.orderRepository.findAllPosesGroupedByPoses(companyId);
  }

  @Override
  @Transactional(readOnly = true)
  public List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId) {
    return this.orderRepository.findAllUsersGroupedByPosesAndUsers(companyId, posId);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(Long companyId, Long userId,
      Long posId, Instant from, Instant to, Pageable pageable) {
    return this.orderRepository.findAllBenefitsByUserIdAndPosIdAndDateRange(companyId, userId,
        posId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(Long companyId, Long userId,
      Long posId, Instant from, Instant to) {
    return this.orderRepository.findTotalBenefitsByUserIdAndPosIdAndDateRange(companyId, userId,
        posId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId,
      Long posId, String deviceType, Long deviceId, Instant from, Instant to, Pageable pageable) {
    return this.orderRepository.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        companyId, posId, deviceType, deviceId, from, to, pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
      Long companyId, Long posId, String deviceType, Long deviceId, Instant from, Instant to) {
    return this.orderRepository.findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(
        companyId, posId, deviceType, deviceId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findAllBenefitsByPosIdAndDateRange(Long companyId, Long posId, Instant from,
      Instant to, Pageable pageable) {
    return this.orderRepository.findAllBenefitsByPosIdAndDateRange(companyId, posId, from, to,
        pageable);
  }

  @Override
  @Transactional(readOnly = true)
  public Optional<Object> findTotalBenefitsByPosIdAndDateRange(Long companyId, Long posId,
      Instant from, Instant to) {
    return this.orderRepository.findTotalBenefitsByPosIdAndDateRange(companyId, posId, from, to);
  }

  @Override
  @Transactional(readOnly = true)
  public Page<Object> findAllByUserIdAndPosIdAndDateRange(Long companyId, Long userId, Long posId,
      Instant from, Instant to, String status, Pageable pageable) {
    return this.orderRepository.findAllByUserIdAndPosIdAndDateRange(companyId, userId, posId, from,
        to, status, pageable);
  }

  /**
   * Spring Retry makes up to 10 attempts in all, 500 ms apart, when the proxy call throws any
   * exception; after the last failure the exception reaches the caller.
   */
  @Override
  @Retryable(value = Exception.class, maxAttempts = 10,
      backoff = @Backoff(delay = 500))
  public Order create(Order order) {
    return reverseProxyService.orderServiceCreate(order);
  }

  /**
   * Only the order is set on the params, so createOrder writes no command to send and no
   * command-received link for it.
   */
  @Transactional(rollbackFor = Exception.class)
  public Order createTx(Order order) {
    OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
    params.setOrder(order);
    return this.createOrder(params);
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
  public Order update(Order order) {
    return reverseProxyService.orderServiceUpdate(order);
  }

  @Transactional(rollbackFor = Exception.class)
  public Order updateTx(Order order) {
    // The time is stamped before saving so every detail below copies the same instant.
    order.setUpdatedDate(Instant.now());
    final Order updatedOrder = this.orderRepository.save(order);
    // Each detail takes the order's status, updated date and late-confirm flag so order and
    // details stay in step; the saved order must carry a non-null detail list.
    updatedOrder.getOrderDetails().forEach(od -> {
      od.setStatus(updatedOrder.getStatus());
      od.setUpdatedDate(updatedOrder.getUpdatedDate());
      od.setLateConfirm(updatedOrder.getLateConfirm());
      this.orderDetailRepository.save(od);
    });
    // Only an order saved as ENABLED adds its amounts to the box balance; its status must be
    // non-null because equals is called on it.
    if (updatedOrder.getStatus().equals(StatusDefinedValue.ENABLED)) {
      this.updateBoxBalanceFrom(updatedOrder);
    }
    return updatedOrder;
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10,
      backoff = @Backoff(delay = 500))
  public Map<CommandReceived, List<Order>> createAllFromCommandsReceived(
      Map<CommandReceived, List<Order>> commandReceivedOrdersMap) {
    return reverseProxyService.orderServiceCreateAllFromCommandsReceived(commandReceivedOrdersMap);
  }

  @Transactional(rollbackFor = Exception.class)
  public Map<CommandReceived, List<Order>> createAllFromCommandsReceivedTx(
      Map<CommandReceived, List<Order>> commandReceivedOrdersMap) {
    // Keys are the same CommandReceived objects as the input, each mapped to its orders as saved,
    // in their input order.
    final HashMap<CommandReceived, List<Order>> result = new HashMap<>();
    commandReceivedOrdersMap.entrySet().stream().map(entry -> {
      final List<Order> createdOrders = entry.getValue().stream().map(order -> {
        OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
        params.setOrder(order);
        // Linking the command makes createOrder write one OrderDetailCommandReceived per saved
        // detail.
        params.setCommandReceived(entry.getKey());
        return this.createOrder(params);
      }).collect(Collectors.toList());
      return new AbstractMap.SimpleEntry<>(entry.getKey(), createdOrders);
    }).forEach(entry -> result.put(entry.getKey(), entry.getValue()));
    return result;
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
  public List<Order> createAll(List<Order> orders) {
    return reverseProxyService.orderServiceCreateAll(orders);
  }

  @Transactional(rollbackFor = Exception.class)
  public List<Order> createAllTx(List<Order> orders) {
    // Each order goes through create on this instance, which hands it to the reverse proxy; this
    // method writes no row directly.
    return orders.stream().map(this::create).collect(Collectors.toList());
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
  public List<Order> updateAll(List<Order> orders) {
    return reverseProxyService.orderServiceUpdateAll(orders);
  }

  @Transactional(rollbackFor = Exception.class)
  public List<Order> updateAllTx(List<Order> orders) {
    // Each order goes through update on this instance, which hands it to the reverse proxy.
    return orders.stream().map(this::update).collect(Collectors.toList());
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
  public Order createPayBack(Order order, Device device, Long lastOrderDetailIdFromPayBack) {
    return reverseProxyService.orderServiceCreatePayBack(order, device, lastOrderDetailIdFromPayBack);
  }

  /**
   * Creates the pay-back order, marks the device's waiting orders and details up to
   * lastOrderDetailIdFromPayBack as PAID, then adds the order's amounts to its box balance; all
   * three steps commit or roll back together.
   */
  @Transactional(rollbackFor = Exception.class)
  public Order createPayBackTx(Order order, Device device, Long lastOrderDetailIdFromPayBack) {
    OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
    params.setOrder(order);
    final Order savedOrder = this.createOrder(params);
    final Session session = (Session) this.entityManager.unwrap(Session.class);
    // The updater is the order's updatedBy and the time its updatedDate, so both must be set on
    // the incoming order.
    this.updateOrderDetailStatusToPaidByDevice(session, device, lastOrderDetailIdFromPayBack,
        order.getUpdatedBy().getId(), order.getUpdatedDate());
    // Uses the order passed in rather than savedOrder, so its BoxBalance must already be set on
    // it.
    this.updateBoxBalanceFrom(order);
    return savedOrder;
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10,
      backoff = @Backoff(delay = 500))
  public Order createAndSendCredits(Order order) {
    return reverseProxyService.orderServiceCreateAndSendCredits(order);
  }

  @Transactional(rollbackFor = Exception.class)
  public Order createAndSendCreditsTx(Order order) {
    OrderServiceCreateOrderParams params = new OrderServiceCreateOrderParams();
    params.setOrder(order);
    // The flag makes createOrder also save one credits CommandToSend per saved detail.
    params.setSendCommandFromOrder(Boolean.TRUE);
    return this.createOrder(params);
  }

  @Override
  @Transactional(readOnly = true)
  public Object getTotalsForCollection(Long deviceId) {
    return this.orderRepository.getTotalsForCollection(deviceId);
  }

  @Override
  @Retryable(value = Exception.class, maxAttempts = 10,
      backoff = @Backoff(delay = 500))
  public void cleanOrdersPendingToConfirm() {
    // Retried like the other write operations: up to 10 attempts, 500 ms apart.
    reverseProxyService.orderServiceCleanOrdersPendingToConfirm();
  }

  // Marks credit details still unconfirmed after 10 minutes as failed, then their orders.
  @Transactional(rollbackFor = Exception.class)
  public void cleanOrdersPendingToConfirmTx() {
    final Session session = (Session) this.entityManager.unwrap(Session.class);
    // Details go first because the second statement picks orders by the presence of a
    // CONFIRMATION_FAILED detail. Example: a credits detail created 10 minutes before the run
    // gives TIMESTAMPDIFF 10, which meets >= 10 and fails it; at 9 minutes it stays pending until
    // a later run.
    Query q = session.createNativeQuery(
        " UPDATE order_details\n"
            + "    SET status = 'CONFIRMATION_FAILED', updated_date = NOW()\n"
            + "  WHERE order_detail_type = 'CREDITS_IN_FOR_DEVICE'\n"
            + "    AND id > 0\n"
            + "    AND status = 'PENDING_FOR_CONFIRMATION'\n"
            + "    AND TIMESTAMPDIFF(MINUTE, created_date, NOW()) >= 10;\n");
    q.executeUpdate();
    // Fails every still-pending order holding at least one failed detail, including details failed
    // by an earlier run; orders in other states are left alone.
    q = session.createNativeQuery(
        "   UPDATE orders o\n"
            + "      SET status = 'CONFIRMATION_FAILED', updated_date = NOW()\n"
            + "    WHERE status = 'PENDING_FOR_CONFIRMATION'\n"
            + "      AND id > 0\n"
            + "      AND EXISTS(\n"
            + "            SELECT 1\n"
            + "              FROM order_details od\n"
            + "             WHERE od.order_id = o.id\n"
            + "               AND od.status = 'CONFIRMATION_FAILED'\n"
            + "          )\n");
    q.executeUpdate();
  }

  // Saves the order without its children first, then links and saves each child to it.
  private Order createOrder(OrderServiceCreateOrderParams params) {
    final Order order = params.getOrder();
    final Boolean sendCommandFromOrder = params.getSendCommandFromOrder();
    final CommandReceived commandReceived = params.getCommandReceived();
    // Children are taken off the order and held in locals so the first save writes the order
    // alone; each is saved below once the saved order can be set on it.
    final List<OrderDetail> orderDetails = order.getOrderDetails();
    order.setOrderDetails(null);
    final OrderUser orderUser = order.getOrderUser();
    order.setOrderUser(null);
    final OrderPos orderPos = order.getOrderPos();
    order.setOrderPos(null);
    final Order savedOrder = this.orderRepository.save(order);
    // The user link is optional, but the pos, the detail list and each detail's device link are
    // dereferenced without checks and must be present.
    if (orderUser != null) {
      orderUser.setOrder(savedOrder);
      this.orderUserRepository.save(orderUser);
    }
    orderPos.setOrder(savedOrder);
    this.orderPosRepository.save(orderPos);
    for (OrderDetail od : orderDetails) {
      od.setOrder(savedOrder);
      OrderDetailDevice orderDetailDevice = od.getOrderDetailDevice();
      od.setOrderDetailDevice(null);
      final OrderDetail savedOrderDetail = this.orderDetailRepository.save(od);
      // The device link is saved only after its detail, so it points at the stored detail.
      orderDetailDevice.setOrderDetail(savedOrderDetail);
      this.orderDetailDeviceRepository.save(orderDetailDevice);
      // sendCommandFromOrder is unboxed here, so it must be non-null whenever the order has
      // details.
      if (sendCommandFromOrder) {
        final CommandToSend commandToSend = CommandToSendUtil.buildCreditsCommandToSend(
            savedOrderDetail, orderDetailDevice, order);
        this.commandToSendRepository.save(commandToSend);
      }
      // Set only on the command-received path; one link row is written per saved detail.
      if (commandReceived != null) {
        final OrderDetailCommandReceived orderDetailCommandReceived = OrderDetailCommandReceivedUtil.buildFromOrderDetail(
            savedOrderDetail, commandReceived);
        this.orderDetailCommandReceivedRepository.save(orderDetailCommandReceived);
      }
    }
    return savedOrder;
  }

  /**
   * Marks as PAID, by the given user and at the given time, the device's WAITING_TO_BE_PAID
   * details with id up to lastOrderDetailIdFromPayBack, and the waiting orders that hold them.
   */
  private void updateOrderDetailStatusToPaidByDevice(Session session, Device device,
      Long lastOrderDetailIdFromPayBack, Long currentUserId, Instant currentTime) {
    // Orders are updated first because their subquery selects details still WAITING_TO_BE_PAID;
    // running the detail update first would leave it nothing to match. Example: device details 5,
    // 7 and 9 waiting with last id 7 make the orders of 5 and 7 PAID, then details 5 and 7, while
    // 9 stays waiting.
    Query q = session.createNativeQuery(
          "   UPDATE orders o\n"
        + "      SET status = 'PAID',\n"
        + "      updated_by_id = :currentUserId,\n"
        + "      updated_date = :updatedDate\n"
        + "WHERE status = 'WAITING_TO_BE_PAID'\n"
        + "  AND id IN (\n"
        + "                  SELECT od.order_id\n"
        + "                    FROM order_details od\n"
        + "              INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id\n"
        + "                   WHERE od.status = 'WAITING_TO_BE_PAID'\n"
        + "                     AND odd.device_id = :deviceId\n"
        + "                     AND od.id <= :lastOrderDetailIdFromPayBack\n"
        + "            )\n")
        .setParameter("deviceId", device.getId())
        .setParameter("lastOrderDetailIdFromPayBack", lastOrderDetailIdFromPayBack)
        .setParameter("currentUserId", currentUserId)
        .setParameter("updatedDate", currentTime);
    q.executeUpdate();
    // The correlated subquery keeps only details linked to this device through
    // order_detail_devices.
    q = session.createNativeQuery(
        "UPDATE order_details od\n"
            + "   SET status = 'PAID',\n"
            + "       updated_by_id = :currentUserId,\n"
            + "       updated_date = :updatedDate\n"
            + " WHERE status = 'WAITING_TO_BE_PAID'\n"
            + "  AND id <= :lastOrderDetailIdFromPayBack\n"
            + "  AND id IN (\n"
            + "              SELECT odd.order_detail_id\n"
            + "                FROM order_detail_devices odd\n"
            + "               WHERE odd.device_id = :deviceId\n"
            + "                 AND odd.order_detail_id = od.id\n"
            + "            )\n")
        .setParameter("deviceId", device.getId())
        .setParameter("lastOrderDetailIdFromPayBack", lastOrderDetailIdFromPayBack)
        .setParameter("currentUserId", currentUserId)
        .setParameter("updatedDate", currentTime);
    q.executeUpdate();
  }

  /**
   * Adds the order's amounts to its box balance: the current amount grows by paid minus returned.
   * Example: current 100 with paid 50, returned 20 and total 30 gives current 130, while the paid,
   * returned and sold totals grow by 50, 20 and 30. The balance must be set on the order.
   */
  private void updateBoxBalanceFrom(Order order) {
    final BoxBalance boxBalance = order.getBoxBalance();
    boxBalance.setTotalReturnedAmount(boxBalance.getTotalReturnedAmount() + order.getReturnedAmount());
    boxBalance.setTotalPaidAmount(boxBalance.getTotalPaidAmount() + order.getPaidAmount());
    boxBalance.setTotalSoldAmount(boxBalance.getTotalSoldAmount() + order.getTotalAmount());
    boxBalance.setCurrentAmount(
        boxBalance.getCurrentAmount() + order.getPaidAmount() - order.getReturnedAmount());
    this.boxBalanceRepository.save(boxBalance);
  }

}
