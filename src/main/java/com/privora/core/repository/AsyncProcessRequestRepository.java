/*
 * Spring Data repository for AsyncProcessRequest entities with Long ids, adding one paged query
 * for requests whose status marks them ready to process.
 */
package com.privora.core.repository;

import com.privora.core.entities.AsyncProcessRequest;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface AsyncProcessRequestRepository
    extends JpaRepository<AsyncProcessRequest, Long> {

  /**
   * Ordering by id ascending keeps page boundaries stable, so successive pages walk ready requests
   * from lowest id up.
   */
  @Query(value =
      "SELECT apr\n" +
      "  FROM AsyncProcessRequest apr\n" +
      " WHERE apr.status = 'READY_TO_BE_PROCESSED'\n" +
      " ORDER BY apr.id ASC\n")
  Page<AsyncProcessRequest> findAllReadyToBeProcessed(Pageable pageable);
}
