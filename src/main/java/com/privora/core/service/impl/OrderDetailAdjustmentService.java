/*
 * Applies a manual adjustment to one order detail and carries its effect through to the parent
 * order and that order's box balance. create hands the adjustment to the reverse proxy service and
 * retries on failure. createTx does the work in one transaction. It saves the adjustment, then
 * reloads the order detail and refreshes the order and box balance from the database. Next it
 * updates order detail, order and box balance, in that order, and finally stores a resume-work
 * command for the device. Amount arithmetic is defined only for CREDITS_IN_FOR_DEVICE and
 * PAID_CREDITS_OUT_FROM_DEVICE details; other types get only status and audit changes. The
 * remaining methods are read-only repository lookups.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.CommandToSend;
import com.privora.core.entities.Order;
import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.OrderDetailAdjustment;
import com.privora.core.entities.User;
import com.privora.core.entities.orderdetail.type.OrderDetailTypeDefinedValue;
import com.privora.core.entities.status.StatusDefinedValue;
import com.privora.core.entities.util.CommandToSendUtil;
import com.privora.core.entities.util.OperationsUtil;
import com.privora.core.repository.BoxBalanceRepository;
import com.privora.core.repository.CommandToSendRepository;
import com.privora.core.repository.OrderDetailAdjustmentRepository;
import com.privora.core.repository.OrderDetailRepository;
import com.privora.core.repository.OrderRepository;
import com.privora.core.service.IOrderDetailAdjustmentService;
import com.privora.core.service.IReverseProxyService;

import java.time.Instant;
import java.util.List;

import jakarta.persistence.EntityManager;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class OrderDetailAdjustmentService implements IOrderDetailAdjustmentService {

    /**
     * create delegates to this service rather than calling createTx directly.
     */
    private final IReverseProxyService reverseProxyService;
    /**
     * Used by createTx to load the managed order detail and to refresh its order and box balance
     * before any arithmetic.
     */
    private final EntityManager entityManager;
    private final OrderDetailAdjustmentRepository orderDetailAdjustmentRepository;
    private final OrderRepository orderRepository;
    private final OrderDetailRepository orderDetailRepository;
    private final BoxBalanceRepository boxBalanceRepository;
    private final CommandToSendRepository commandToSendRepository;

    public OrderDetailAdjustmentService(
            IReverseProxyService reverseProxyService,
            EntityManager entityManager,
            OrderDetailAdjustmentRepository orderDetailAdjustmentRepository,
            BoxBalanceRepository boxBalanceRepository,
            OrderRepository orderRepository,
            OrderDetailRepository orderDetailRepository,
            CommandToSendRepository commandToSendRepository) {
        this.reverseProxyService = reverseProxyService;
        this.entityManager = entityManager;
        this.orderDetailAdjustmentRepository = orderDetailAdjustmentRepository;
        this.boxBalanceRepository = boxBalanceRepository;
        this.orderRepository = orderRepository;
        this.orderDetailRepository = orderDetailRepository;
        this.commandToSendRepository = commandToSendRepository;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<Object> findAll(final Long companyId, final Long adjustedById, final Long posId,
                                final Long deviceId, final Instant from, final Instant to, final Pageable pageable) {
        // The repository takes posId before adjustedById, the reverse of this method's parameter
        // order, and companyId comes first.
        return orderDetailAdjustmentRepository.findAll(companyId, posId, adjustedById, deviceId, from, to, pageable);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllDevicesByUserIdAndPosId(final Long adjustedById, final Long posId, final Long companyId) {
        // companyId moves to the front here as well.
        return orderDetailAdjustmentRepository.findAllDevicesByUserIdAndPosId(companyId, posId, adjustedById);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllUsersByPosId(final Long posId, final Long companyId) {
        return orderDetailAdjustmentRepository.findAllUsersByPosId(companyId, posId);
    }

    @Override
    @Transactional(readOnly = true)
    public List<Object> findAllPoses(final Long companyId) {
        return orderDetailAdjustmentRepository.findAllPoses(companyId);
    }

    @Retryable(value = Exception.class, maxAttempts = 10, backoff = @Backoff(delay = 500))
    @Override
    public OrderDetailAdjustment create(OrderDetailAdjustment orderDetailAdjustment) {
        return reverseProxyService.createAdjustment(orderDetailAdjustment);
    }

    @Transactional(rollbackFor = Exception.class)
    public OrderDetailAdjustment createTx(OrderDetailAdjustment orderDetailAdjustment) {
        //creating the order detail adjustment
        OrderDetailAdjustment newOrderDetailAdjustment = orderDetailAdjustmentRepository.save(orderDetailAdjustment);

        //Loading the managed order detail of the new adjustment
        newOrderDetailAdjustment.setOrderDetail(entityManager.find(OrderDetail.class, newOrderDetailAdjustment.getOrderDetail().getId()));
        // Refreshing reloads the order and box balance from the database, so the additions and
        // subtractions below start from the stored totals rather than from cached copies.
        entityManager.refresh(newOrderDetailAdjustment.getOrderDetail().getOrder());
        entityManager.refresh(newOrderDetailAdjustment.getOrderDetail().getOrder().getBoxBalance());

        //update the updatable fields of orderDetail, order and boxBalance
        this.updateOrderDetail(newOrderDetailAdjustment);
        // updateOrder and updateBoxBalance read the detail type and the adjustment's amounts,
        // which updateOrderDetail does not change, so their arithmetic is independent of its
        // edits.
        this.updateOrder(newOrderDetailAdjustment);
        this.updateBoxBalance(newOrderDetailAdjustment);

        // This runs last because the command copies the order detail's updatedDate and updatedBy,
        // which updateOrderDetail has just set.
        this.sendResumeDeviceWorkCommand(newOrderDetailAdjustment);

        return newOrderDetailAdjustment;
    }

    private OrderDetail updateOrderDetail(final OrderDetailAdjustment orderDetailAdjustment) {
        final OrderDetail pendingAdjustmentOrderDetail = orderDetailAdjustment.getOrderDetail();
        // Only this branch and the paid-out branch touch quantity or amount. Details of any other
        // type keep their quantity and amount.
        if (pendingAdjustmentOrderDetail.getOrderDetailType() == OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE) {
            // Quantity counts whole units: adjusted amount 25 over unit amount 10 gives floor(2.5)
            // = 2.
            int adjustedOrderDetailQuantity = OperationsUtil.wholeUnits(orderDetailAdjustment.getAdjustedAmount(),
                    pendingAdjustmentOrderDetail.getAmount());
            // The detail's own amount is the unit price and stays unchanged; only the quantity
            // follows the adjusted amount.
            pendingAdjustmentOrderDetail.setQuantity(adjustedOrderDetailQuantity);
        } else if (pendingAdjustmentOrderDetail.getOrderDetailType() == OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE) {
            // A paid-out detail becomes a single unit whose amount is the adjusted amount. For
            // example, an adjusted amount of 40 gives quantity 1 and amount 40.
            pendingAdjustmentOrderDetail.setQuantity(1);
            pendingAdjustmentOrderDetail.setAmount(orderDetailAdjustment.getAdjustedAmount());
        }
        final Instant updatedDate = orderDetailAdjustment.getUpdatedDate();
        final User updatedBy = orderDetailAdjustment.getUpdatedBy();
        // Status is taken from the adjustment's target status for every detail type.
        pendingAdjustmentOrderDetail.setStatus(orderDetailAdjustment.getAdjustedStatus());
        pendingAdjustmentOrderDetail.setUpdatedDate(updatedDate);
        pendingAdjustmentOrderDetail.setUpdatedBy(updatedBy);
        return orderDetailRepository.save(pendingAdjustmentOrderDetail);
    }

    private Order updateOrder(final OrderDetailAdjustment orderDetailAdjustment) {
        final Instant updatedDate = orderDetailAdjustment.getUpdatedDate();
        final User updatedBy = orderDetailAdjustment.getUpdatedBy();
        final OrderDetail updatedPendingAdjustmentOrderDetail = orderDetailAdjustment.getOrderDetail();
        final Order pendingAdjustmentOrder = updatedPendingAdjustmentOrderDetail.getOrder();
        // This is the change in amount. For example, an adjusted amount of 30 against an
        // amountToAdjust of 20 gives 10.
        final double adjustedAmountTotalDiff = orderDetailAdjustment.getAdjustedAmount() - orderDetailAdjustment.getAmountToAdjust();
        if (updatedPendingAdjustmentOrderDetail.getOrderDetailType() == OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE) {
            final double adjustedPaidAmountTotalDiff = orderDetailAdjustment.getAdjustedPaidAmount() - orderDetailAdjustment.getPaidAmountToAdjust();
            // Total and paid each move by their own difference, and returned is then derived from
            // them. For example, total 20 and paid 50, adjusted 20 to 30 with paid unchanged,
            // become total 30, paid 50 and returned 20.
            pendingAdjustmentOrder.setTotalAmount(pendingAdjustmentOrder.getTotalAmount() + adjustedAmountTotalDiff);
            pendingAdjustmentOrder.setPaidAmount(pendingAdjustmentOrder.getPaidAmount() + adjustedPaidAmountTotalDiff);
            pendingAdjustmentOrder.setReturnedAmount(pendingAdjustmentOrder.getPaidAmount() - pendingAdjustmentOrder.getTotalAmount());
        } else if (updatedPendingAdjustmentOrderDetail.getOrderDetailType() == OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE) {
            // For paid-out, only the returned amount moves. For example, returned 5 with an
            // adjustment from 5 to 8 becomes 8.
            pendingAdjustmentOrder.setReturnedAmount(pendingAdjustmentOrder.getReturnedAmount() + adjustedAmountTotalDiff);
        }
        // The order takes the same target status as its detail.
        pendingAdjustmentOrder.setStatus(orderDetailAdjustment.getAdjustedStatus());
        pendingAdjustmentOrder.setUpdatedDate(updatedDate);
        pendingAdjustmentOrder.setUpdatedBy(updatedBy);
        return orderRepository.save(pendingAdjustmentOrder);
    }

    private BoxBalance updateBoxBalance(final OrderDetailAdjustment orderDetailAdjustment) {
        final Instant updatedDate = orderDetailAdjustment.getUpdatedDate();
        final User updatedBy = orderDetailAdjustment.getUpdatedBy();
        final OrderDetail updatedPendingAdjustmentOrderDetail = orderDetailAdjustment.getOrderDetail();
        final Order updatedOrder = updatedPendingAdjustmentOrderDetail.getOrder();
        final double adjustedAmountTotalDiff = orderDetailAdjustment.getAdjustedAmount() - orderDetailAdjustment.getAmountToAdjust();
        final double adjustedPaidAmountTotalDiff = orderDetailAdjustment.getAdjustedPaidAmount() - orderDetailAdjustment.getPaidAmountToAdjust();
        final BoxBalance pendingAdjustmentBoxBalance = updatedOrder.getBoxBalance();

        if (updatedPendingAdjustmentOrderDetail.getOrderDetailType() == OrderDetailTypeDefinedValue.CREDITS_IN_FOR_DEVICE) {
            // Pending to enabled adds the full adjusted amounts rather than the difference.
            if (orderDetailAdjustment.getStatusToAdjust() == StatusDefinedValue.PENDING_ORDER_ADJUSTMENT
                    && orderDetailAdjustment.getAdjustedStatus() == StatusDefinedValue.ENABLED) {
                pendingAdjustmentBoxBalance.setTotalSoldAmount(pendingAdjustmentBoxBalance.getTotalSoldAmount() + orderDetailAdjustment.getAdjustedAmount());
                pendingAdjustmentBoxBalance.setTotalPaidAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount() + orderDetailAdjustment.getAdjustedPaidAmount());
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() + orderDetailAdjustment.getAdjustedAmount());
            } else if (orderDetailAdjustment.getStatusToAdjust() == StatusDefinedValue.PENDING_ORDER_ADJUSTMENT
                    && orderDetailAdjustment.getAdjustedStatus() == StatusDefinedValue.CONFIRMATION_FAILED) {
                // Pending to failed leaves sold and paid as they are and recomputes current as
                // paid minus returned. This uses the returned value from before the recomputation
                // that follows the branches.
                pendingAdjustmentBoxBalance.setTotalSoldAmount(pendingAdjustmentBoxBalance.getTotalSoldAmount());
                pendingAdjustmentBoxBalance.setTotalPaidAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount());
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount() - pendingAdjustmentBoxBalance.getTotalReturnedAmount());
            } else if (orderDetailAdjustment.getStatusToAdjust() == StatusDefinedValue.CONFIRMATION_FAILED
                    && orderDetailAdjustment.getAdjustedStatus() == StatusDefinedValue.ENABLED) {
                // Failed to enabled is handled like pending to enabled and adds the full adjusted
                // amounts.
                pendingAdjustmentBoxBalance.setTotalSoldAmount(pendingAdjustmentBoxBalance.getTotalSoldAmount() + orderDetailAdjustment.getAdjustedAmount());
                pendingAdjustmentBoxBalance.setTotalPaidAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount() + orderDetailAdjustment.getAdjustedPaidAmount());
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() + orderDetailAdjustment.getAdjustedAmount());
            } else if (orderDetailAdjustment.getStatusToAdjust() == StatusDefinedValue.ENABLED
                    && orderDetailAdjustment.getAdjustedStatus() == StatusDefinedValue.CONFIRMATION_FAILED) {
                // Enabled to failed removes the previously counted amounts, undoing the earlier
                // count.
                pendingAdjustmentBoxBalance.setTotalSoldAmount(pendingAdjustmentBoxBalance.getTotalSoldAmount() - orderDetailAdjustment.getAmountToAdjust());
                pendingAdjustmentBoxBalance.setTotalPaidAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount() - orderDetailAdjustment.getPaidAmountToAdjust());
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() - orderDetailAdjustment.getAmountToAdjust());
            } else {
                // Any other status pair applies only the differences. For example, sold 100, paid
                // 150 and current 100, adjusted 20 to 30 with paid 50 to 50, become sold 110, paid
                // 150 and current 110.
                pendingAdjustmentBoxBalance.setTotalSoldAmount(pendingAdjustmentBoxBalance.getTotalSoldAmount() + adjustedAmountTotalDiff);
                pendingAdjustmentBoxBalance.setTotalPaidAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount() + adjustedPaidAmountTotalDiff);
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() + adjustedAmountTotalDiff);
            }
            // In every credits-in branch, returned is rebuilt as paid minus sold. The earlier
            // example then gives 150 - 110 = 40.
            pendingAdjustmentBoxBalance.setTotalReturnedAmount(pendingAdjustmentBoxBalance.getTotalPaidAmount() - pendingAdjustmentBoxBalance.getTotalSoldAmount());
        } else if (updatedPendingAdjustmentOrderDetail.getOrderDetailType() == OrderDetailTypeDefinedValue.PAID_CREDITS_OUT_FROM_DEVICE) {
            if (orderDetailAdjustment.getStatusToAdjust() == StatusDefinedValue.CONFIRMATION_FAILED
                    && orderDetailAdjustment.getAdjustedStatus() == StatusDefinedValue.PAID) {
                // Failed to paid counts the full adjusted amount as returned and takes it out of
                // current.
                pendingAdjustmentBoxBalance.setTotalReturnedAmount(pendingAdjustmentBoxBalance.getTotalReturnedAmount() + orderDetailAdjustment.getAdjustedAmount());
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() - orderDetailAdjustment.getAdjustedAmount());
            } else if (orderDetailAdjustment.getStatusToAdjust() == StatusDefinedValue.PAID
                    && orderDetailAdjustment.getAdjustedStatus() == StatusDefinedValue.CONFIRMATION_FAILED) {
                // Paid to failed reverses the previous branch: it takes the adjusted amount back
                // out of returned and adds it to current.
                pendingAdjustmentBoxBalance.setTotalReturnedAmount(pendingAdjustmentBoxBalance.getTotalReturnedAmount() - orderDetailAdjustment.getAdjustedAmount());
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() + orderDetailAdjustment.getAdjustedAmount());
            } else {
                // Otherwise only the difference moves, in opposite directions. For example, an
                // adjustment from 5 to 8 gives +3 to returned and -3 to current.
                pendingAdjustmentBoxBalance.setTotalReturnedAmount(pendingAdjustmentBoxBalance.getTotalReturnedAmount() + adjustedAmountTotalDiff);
                pendingAdjustmentBoxBalance.setCurrentAmount(pendingAdjustmentBoxBalance.getCurrentAmount() - adjustedAmountTotalDiff);
            }
        }
        // On a closed box balance, the closing amount follows the new current amount, so it stays
        // equal to current after the adjustment.
        if (pendingAdjustmentBoxBalance.getIsClosed()) {
            pendingAdjustmentBoxBalance.setClosingAmount(pendingAdjustmentBoxBalance.getCurrentAmount());
        }
        pendingAdjustmentBoxBalance.setUpdatedDate(updatedDate);
        pendingAdjustmentBoxBalance.setUpdatedBy(updatedBy);
        return boxBalanceRepository.save(pendingAdjustmentBoxBalance);
    }

    /**
     * Builds a resume-work command for the device reached through the detail's orderDetailDevice
     * link and stores it through the repository. This method does not send it itself.
     */
    private CommandToSend sendResumeDeviceWorkCommand(final OrderDetailAdjustment orderDetailAdjustment) {
        OrderDetail orderDetail = orderDetailAdjustment.getOrderDetail();
        CommandToSend commandToSend = CommandToSendUtil
                .buildResumeDeviceWorkCommandToSend(orderDetail.getOrderDetailDevice().getDevice());
        commandToSend.setCreatedDate(orderDetail.getUpdatedDate());
        commandToSend.setUpdatedDate(orderDetail.getUpdatedDate());
        commandToSend.setCreatedBy(orderDetail.getUpdatedBy());
        commandToSend.setUpdatedBy(orderDetail.getUpdatedBy());
        return commandToSendRepository.save(commandToSend);
    }
}
