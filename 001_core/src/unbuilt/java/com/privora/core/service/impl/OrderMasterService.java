/*
 * Persists orders together with their user, point-of-sale and detail rows, and passes reporting
 * queries on orders straight to the order repository. Each create-style method takes the children
 * off the order, saves the order first, then points each child at the saved order and saves it
 * through its own repository, so the order row exists before anything that refers to it.
 * createPayBack also marks earlier unpaid orders and details of one device as PAID through bulk
 * HQL updates. createAndSendCredits instead queues one command per detail for its device. Both add
 * the order's amounts to its box balance, and every write method runs in one transaction rolled
 * back on any exception.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Device;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailDevice;
import com.privora.core.entities.OrderMaster;
import com.privora.core.entities.OrderMasterPos;
import com.privora.core.entities.OrderMasterUser;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.repository.BoxBalanceRepository;
import com.privora.core.repository.CommandToSendRepository;
import com.privora.core.repository.OrderDetailDeviceRepository;
import com.privora.core.repository.OrderDetailRepository;
import com.privora.core.repository.OrderMasterPosRepository;
import com.privora.core.repository.OrderMasterRepository;
import com.privora.core.repository.OrderMasterUserRepository;
import com.privora.core.service.IOrderMasterService;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.hibernate.Session;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderMasterService implements IOrderMasterService {

    /**
     * Used only to unwrap the Hibernate Session for the bulk HQL updates in
     * updateOrderDetailStatusToPaidByDevice.
     */
    private final EntityManager                 entityManager;
    private final OrderMasterRepository         orderMasterRepository;
    private final OrderMasterUserRepository     orderMasterUserRepository;
    private final OrderMasterPosRepository      orderMasterPosRepository;
    private final OrderDetailRepository         orderDetailRepository;
    private final OrderDetailDeviceRepository   orderDetailDeviceRepository;
    private final CommandToSendRepository       commandToSendRepository;
    private final BoxBalanceRepository          boxBalanceRepository;

    public OrderMasterService(EntityManager entityManager, OrderMasterRepository orderMasterRepository, OrderMasterUserRepository orderMasterUserRepository,
            OrderMasterPosRepository orderMasterPosRepository, OrderDetailRepository orderDetailRepository, OrderDetailDeviceRepository orderDetailDeviceRepository,
            CommandToSendRepository commandToSendRepository, BoxBalanceRepository boxBalanceRepository) {
        this.entityManager              = entityManager;
        this.orderMasterRepository      = orderMasterRepository;
        this.orderMasterUserRepository  = orderMasterUserRepository;
        this.orderMasterPosRepository   = orderMasterPosRepository;
        this.orderDetailRepository      = orderDetailRepository;
        this.orderDetailDeviceRepository= orderDetailDeviceRepository;
        this.commandToSendRepository    = commandToSendRepository;
        this.boxBalanceRepository       = boxBalanceRepository;
    }

    /**
     * The read methods in this class only forward their arguments unchanged to the same-named
     * repository query inside a read-only transaction; filtering, paging, date bounds and the
     * shape of the returned Object rows are all set by those repository queries.
     */
    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceType, Long deviceId, Instant from,
            Instant to, Pageable pageable) {
        return orderMasterRepository.findAllCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId, posId, deviceType, deviceId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceType, Long deviceId, Instant from,
            Instant to) {
        return orderMasterRepository.findTotalCreditsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId, posId, deviceType, deviceId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllPosesByDeviceType(Long companyId, String deviceType) {
        return orderMasterRepository.findAllPosesByDeviceType(companyId, deviceType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllDevicesByDeviceTypeAndPosId(Long companyId, Long posId, String deviceType) {
        return orderMasterRepository.findAllDevicesByDeviceTypeAndPosId(companyId, posId, deviceType);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllPosesGroupedByPoses(Long companyId) {
        return orderMasterRepository.findAllPosesGroupedByPoses(companyId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllUsersGroupedByPosesAndUsers(Long companyId, Long posId) {
        return orderMasterRepository.findAllUsersGroupedByPosesAndUsers(companyId, posId);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllBenefitsByUserIdAndPosIdAndDateRange(Long companyId, Long userId, Long posId, Instant from, Instant to, Pageable pageable) {
        return orderMasterRepository.findAllBenefitsByUserIdAndPosIdAndDateRange(companyId, userId, posId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalBenefitsByUserIdAndPosIdAndDateRange(Long companyId, Long userId, Long posId, Instant from, Instant to) {
        return orderMasterRepository.findTotalBenefitsByUserIdAndPosIdAndDateRange(companyId, userId, posId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceType, Long deviceId, Instant from, Instant to, Pageable pageable) {
        return orderMasterRepository.findAllBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId, posId, deviceType, deviceId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(Long companyId, Long posId, String deviceType, Long deviceId, Instant from, Instant to) {
        return orderMasterRepository.findTotalBenefitsByDeviceIdAndDeviceTypeAndPosIdAndDateRange(companyId, posId, deviceType, deviceId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllBenefitsByPosIdAndDateRange(Long companyId, Long posId, Instant from, Instant to, Pageable pageable) {
        return orderMasterRepository.findAllBenefitsByPosIdAndDateRange(companyId, posId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public Optional<Object> findTotalBenefitsByPosIdAndDateRange(Long companyId, Long posId, Instant from, Instant to) {
        return orderMasterRepository.findTotalBenefitsByPosIdAndDateRange(companyId, posId, from, to);
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAllByUserIdAndPosIdAndDateRange(Long companyId, Long userId, Long posId, Instant from, Instant to, Pageable pageable) {
        return orderMasterRepository.findAllByUserIdAndPosIdAndDateRange(companyId, userId, posId, from, to, pageable);
    }

    /**
     * Returns the order as saved with its child fields cleared, since nothing sets the children
     * back on it. The user link is optional, but the pos link, the detail list and each detail's
     * device link are used without a null check, so each must be present or the call fails and the
     * whole transaction rolls back.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public OrderMaster create(OrderMaster orderMaster) {
        List<OrderDetail> orderDetails = orderMaster.getOrderDetails();
        // Cleared so the order row is saved on its own; the details are saved one by one below,
        // after each points at the saved order.
        orderMaster.setOrderDetails(null);
        OrderMasterUser orderMasterUser = orderMaster.getOrderMasterUser();
        orderMaster.setOrderMasterUser(null);
        OrderMasterPos orderMasterPos = orderMaster.getOrderMasterPos();
        orderMaster.setOrderMasterPos(null);

        // save order and custom user, pos and details
        OrderMaster savedOrderMaster = orderMasterRepository.save(orderMaster);
        // The user link is optional only here; createPayBack and createAndSendCredits save it
        // without this check.
        if(orderMasterUser != null) {
            orderMasterUser.setOrderMaster(savedOrderMaster);
            orderMasterUserRepository.save(orderMasterUser);
        }

        orderMasterPos.setOrderMaster(savedOrderMaster);
        orderMasterPosRepository.save(orderMasterPos);
        // Each detail is detached from its device row the same way: the detail is saved first,
        // then the device row is pointed at the saved detail and saved. A detail without a device
        // row fails when that row is given its detail.
        orderDetails.forEach(od -> {
            od.setOrderMaster(savedOrderMaster);
            OrderDetailDevice orderDetailDevice = od.getOrderDetailDevice();
            od.setOrderDetailDevice(null);
            OrderDetail savedOrderDetail = orderDetailRepository.save(od);
            orderDetailDevice.setOrderDetail(savedOrderDetail);
            orderDetailDeviceRepository.save(orderDetailDevice);
        });

        return savedOrderMaster;
    }

    /**
     * Orders are created in list order within one transaction, so a failure on any order rolls
     * back the orders already created in the batch.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public List<OrderMaster> createAll(List<OrderMaster> orderMasters) {
        return orderMasters.stream().map(this::create).collect(Collectors.toList());
    }

    /**
     * Saves the order and its rows as create does, then bulk-marks this device's waiting details
     * and their orders as PAID up to lastOrderDetailIdFromPayBack. Finally it adds the order's
     * amounts to its box balance. The user link is required here.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public OrderMaster createPayBack(OrderMaster orderMaster, Device device, Long lastOrderDetailIdFromPayBack) {
        List<OrderDetail> orderDetails = orderMaster.getOrderDetails();
        orderMaster.setOrderDetails(null);
        OrderMasterUser orderMasterUser = orderMaster.getOrderMasterUser();
        orderMaster.setOrderMasterUser(null);
        OrderMasterPos orderMasterPos = orderMaster.getOrderMasterPos();
        orderMaster.setOrderMasterPos(null);

        // save order and custom user, pos and details
        OrderMaster savedOrderMaster = orderMasterRepository.save(orderMaster);
        // Unlike create, the user link is not checked for null here.
        orderMasterUser.setOrderMaster(savedOrderMaster);
        orderMasterPos.setOrderMaster(savedOrderMaster);
        orderMasterUserRepository.save(orderMasterUser);
        orderMasterPosRepository.save(orderMasterPos);

        orderDetails.forEach(od -> {
            od.setOrderMaster(savedOrderMaster);
            OrderDetailDevice orderDetailDevice = od.getOrderDetailDevice();
            od.setOrderDetailDevice(null);
            OrderDetail savedOrderDetail = orderDetailRepository.save(od);
            orderDetailDevice.setOrderDetail(savedOrderDetail);
            orderDetailDeviceRepository.save(orderDetailDevice);
        });

        // Unwrapped so the two bulk HQL updates run in the same transaction as the saves above.
        Session session = entityManager.unwrap(Session.class);
        // The update stamp comes from the incoming order's updatedBy and updatedDate, so both must
        // be set; a null updatedBy fails here and rolls back the saves.
        updateOrderDetailStatusToPaidByDevice(session, device, lastOrderDetailIdFromPayBack, orderMaster.getUpdatedBy().getId(), orderMaster.getUpdatedDate());
        // Receives the incoming order rather than the saved one; only its box balance and amount
        // fields are read.
        updateBoxBalanceFrom(orderMaster);
        return savedOrderMaster;
    }

    /**
     * Saves the order and its rows as createPayBack does. For each saved detail it also stores one
     * CommandToSend in status COMMAND_WAITING_TO_BE_ENCODED, then updates the box balance. The
     * commands are only stored here and nothing is sent to a device.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public OrderMaster createAndSendCredits(OrderMaster orderMaster) {
        List<OrderDetail> orderDetails = orderMaster.getOrderDetails();
        orderMaster.setOrderDetails(null);
        OrderMasterUser orderMasterUser = orderMaster.getOrderMasterUser();
        orderMaster.setOrderMasterUser(null);
        OrderMasterPos orderMasterPos = orderMaster.getOrderMasterPos();
        orderMaster.setOrderMasterPos(null);

        // save order and custom user, pos and details
        OrderMaster savedOrderMaster = orderMasterRepository.save(orderMaster);
        orderMasterUser.setOrderMaster(savedOrderMaster);
        orderMasterPos.setOrderMaster(savedOrderMaster);
        orderMasterUserRepository.save(orderMasterUser);
        orderMasterPosRepository.save(orderMasterPos);

        orderDetails.forEach(od -> {
            od.setOrderMaster(savedOrderMaster);
            OrderDetailDevice orderDetailDevice = od.getOrderDetailDevice();
            od.setOrderDetailDevice(null);
            OrderDetail savedOrderDetail = orderDetailRepository.save(od);
            orderDetailDevice.setOrderDetail(savedOrderDetail);
            orderDetailDeviceRepository.save(orderDetailDevice);

            // prepare device to receive credits
            CommandToSend commandToSend = new CommandToSend();
            // The command targets the device and serial recorded on the detail's device row, links
            // back to the saved detail and copies that detail's audit fields.
            commandToSend.setDevice(orderDetailDevice.getDevice());
            commandToSend.setDeviceSerial(orderDetailDevice.getDeviceSerial());
            commandToSend.setOrderDetail(savedOrderDetail);
            commandToSend.setCreatedBy(savedOrderDetail.getCreatedBy());
            commandToSend.setUpdatedBy(savedOrderDetail.getUpdatedBy());
            commandToSend.setCreatedDate(savedOrderDetail.getCreatedDate());
            commandToSend.setUpdatedDate(savedOrderDetail.getUpdatedDate());
            commandToSend.setStatus(StatusDefinedValue.COMMAND_WAITING_TO_BE_ENCODED);
            commandToSendRepository.save(commandToSend);
        });

        updateBoxBalanceFrom(orderMaster);
        return savedOrderMaster;
    }

    /**
     * Runs two bulk updates in a fixed order, both stamping updatedBy and updatedDate with the
     * given values. The first sets to PAID every order still WAITING_TO_BE_PAID that has a waiting
     * detail for this device with id up to the limit. It must run first, because its subquery
     * finds details by their waiting status, which the second update changes to PAID. An order is
     * marked paid even if it also has details for other devices or above the limit.
     */
    private void updateOrderDetailStatusToPaidByDevice(Session session, Device device, Long lastOrderDetailIdFromPayBack, Long currentUserId, Instant currentTime) {
        Query q = session.createQuery("Update " + OrderMaster.class.getName() + " as o set o.status = 'PAID', o.updatedBy.id = :currentUserId, o.updatedDate = :updatedDate " +
                "where o.status = 'WAITING_TO_BE_PAID' AND o.id in " +
                "(SELECT od.orderMaster.id FROM OrderDetail od " +
                "INNER JOIN od.orderDetailDevice odd " +
                "where od.status = 'WAITING_TO_BE_PAID' AND odd.device.id = :deviceId AND od.id <= :lastOrderDetailIdFromPayBack)")
                .setParameter("deviceId", device.getId())
                .setParameter("lastOrderDetailIdFromPayBack", lastOrderDetailIdFromPayBack)
                .setParameter("currentUserId", currentUserId)
                .setParameter("updatedDate", currentTime);
        q.executeUpdate();

        // Marks as PAID the waiting details linked to this device whose id is at most
        // lastOrderDetailIdFromPayBack; for example, with limit 120, waiting details 118 and 120
        // change and detail 121 keeps its status.
        q = session.createQuery("Update " + OrderDetail.class.getName() + " as o set o.status = 'PAID', o.updatedBy.id = :currentUserId, o.updatedDate = :updatedDate " +
                "where o.status = 'WAITING_TO_BE_PAID' AND o.id <= :lastOrderDetailIdFromPayBack AND o.id in (SELECT odd.orderDetail.id FROM OrderDetailDevice odd where odd.device.id = :deviceId AND odd.orderDetail.id = o.id)")
                .setParameter("deviceId", device.getId())
                .setParameter("lastOrderDetailIdFromPayBack", lastOrderDetailIdFromPayBack)
                .setParameter("currentUserId", currentUserId)
                .setParameter("updatedDate", currentTime);
        q.executeUpdate();
    }

    /**
     * Adds the order's returned, paid and total amounts to the running totals of its box balance,
     * and moves the current amount by paid minus returned. Example: current 100, paid 50, returned
     * 10 and total 40 give current 140, add 50 to total paid, 10 to total returned and 40 to total
     * sold. The order must carry a box balance, or this fails with a NullPointerException.
     */
    private BoxBalance updateBoxBalanceFrom(OrderMaster orderMaster) {
        BoxBalance boxBalance = orderMaster.getBoxBalance();
        boxBalance.setTotalReturnedAmount(boxBalance.getTotalReturnedAmount() + orderMaster.getReturnedAmount());
        boxBalance.setTotalPaidAmount(boxBalance.getTotalPaidAmount() + orderMaster.getPaidAmount());
        boxBalance.setTotalSoldAmount(boxBalance.getTotalSoldAmount() + orderMaster.getTotalAmount());
        boxBalance.setCurrentAmount(boxBalance.getCurrentAmount() + orderMaster.getPaidAmount() - orderMaster.getReturnedAmount());
        return boxBalanceRepository.save(boxBalance);
    }

    /**
     * Forwarded unchanged; what the totals cover from fromOrderDetailId onward is defined by the
     * repository query.
     */
    @Override
    @Transactional(readOnly = true)
    public Object getTotalsForCollection(Long deviceId, Long fromOrderDetailId) {
        return orderMasterRepository.getTotalsForCollection(deviceId, fromOrderDetailId);
    }
}
