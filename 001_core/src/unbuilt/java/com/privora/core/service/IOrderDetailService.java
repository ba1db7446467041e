/*
 * Service contract for order lines. It adds enabled-only lookups by id and by parent order master
 * id.
 */
package com.privora.core.service;

import com.privora.core.entities.OrderDetail;

import java.util.List;
import java.util.Optional;

public interface IOrderDetailService extends IEntityService<OrderDetail, Long> {

    Optional<OrderDetail> findEnabledById(Long id);

    List<OrderDetail> findEnabledByOrderMasterId(Long orderMasterId);

}
