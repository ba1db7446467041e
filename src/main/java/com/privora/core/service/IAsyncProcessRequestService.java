/*
 * Service contract for AsyncProcessRequest entities that extends the generic entity service with a
 * paged lookup of ready requests and a batch save returning the saved list.
 */
package com.privora.core.service;

import com.privora.core.entities.AsyncProcessRequest;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;

public interface IAsyncProcessRequestService
    extends IEntityService<AsyncProcessRequest, Long> {

  Page<AsyncProcessRequest> findAllReadyToBeProcessed(
      Pageable pageable);

  List<AsyncProcessRequest> saveAll(
      List<AsyncProcessRequest> asyncRequests);
}
