/*
 * Looks up order details by id or by order together with a status, and marks or unmarks device
 * credit details as counted by a collection through processed_collection_id.
 * updateProcessedCollection assigns a collection id to details that have none yet, and
 * removeProcessedCollection clears it again for one collection.
 */
package com.privora.core.repository;

import com.privora.core.entities.OrderDetail;
import com.privora.core.entities.status.StatusDefinedValue;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrderDetailRepository extends JpaRepository<OrderDetail, Long> {

    /**
     * Derived query built from the method name; the Optional is empty when the id exists with a
     * different status.
     */
    Optional<OrderDetail> findByIdAndStatus(Long id, StatusDefinedValue status);

    List<OrderDetail> findByOrderIdAndStatus(Long orderId, StatusDefinedValue status);

    /**
     * Tags with collectionId the enabled CREDITS_FROM_DEVICE details of the device, counted by
     * bill acceptor or COUNTER_E, that hold no collection yet and whose order's pos is the
     * device's own pos. Details already tagged keep their first collection, so a later call with a
     * new id does not move them. DISTINCT removes repeats the joins produce before the ids feed
     * the IN list.
     */
    @Modifying
    @Query(value = """
            WITH order_detail_ids_to_update AS(
                  SELECT DISTINCT(od.id) as order_detail_id
                    FROM order_details od
              INNER JOIN orders o ON o.id = od.order_id
              INNER JOIN order_poses op ON o.id = op.order_id
              INNER JOIN order_detail_devices odd ON od.id = odd.order_detail_id
              INNER JOIN devices d ON d.id = odd.device_id AND d.pos_id = op.pos_id
                   WHERE od.processed_collection_id IS NULL
                     AND odd.device_id = :deviceId
                     AND (
                              (
                                    od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                AND odd.device_counter_type = 'COUNTER_BILL_ACCEPTOR'
                                AND od.status = 'ENABLED'
                              )
                           OR (
                                    od.order_detail_type = 'CREDITS_FROM_DEVICE'
                                AND odd.device_counter_type = 'COUNTER_E'
                                AND od.status = 'ENABLED'
                              )
                         )
            )
            UPDATE order_details
               SET processed_collection_id = :collectionId
             WHERE id IN (
                           SELECT order_detail_id
                             FROM order_detail_ids_to_update
                         )
            """, nativeQuery = true)
    void updateProcessedCollection(
            @Param("deviceId") Long deviceId,
            @Param("collectionId") Long collectionId
    );

    /**
     * Frees the details of one collection so they can be tagged again; a null collectionId matches
     * no row, because a comparison with NULL is never true in SQL.
     */
    @Modifying
    @Query(value = """
            UPDATE order_details
               SET processed_collection_id = NULL
             WHERE id > 0
               AND processed_collection_id = :collectionId
            """, nativeQuery = true)
    void removeProcessedCollection(@Param("collectionId") Long collectionId);
}
