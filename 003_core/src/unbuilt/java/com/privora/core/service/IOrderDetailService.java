/*
 * Declares OrderDetail operations on IEntityService with a Long type argument: Optional lookups by
 * id, a list by order id, and linking or unlinking a collection id.
 */
package com.privora.core.service;

import com.privora.core.entities.OrderDetail;

import java.util.List;
import java.util.Optional;

public interface IOrderDetailService extends IEntityService<OrderDetail, Long> {

    Optional<OrderDetail> findEnabledById(Long id);

    Optional<OrderDetail> findPendingForConfirmationById(Long id);

    List<OrderDetail> findEnabledByOrderId(Long id);

    void updateProcessedCollection(Long orderDetailId, Long collectionId);

    void removeProcessedCollection(Long collectionId);
}
