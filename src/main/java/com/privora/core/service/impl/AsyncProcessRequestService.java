/*
 * Serves the async-request workflow: a page of requests ready for processing is read in a
 * read-only transaction, and batches are saved either through the reverse proxy service with
 * retries or directly via the repository in a transaction.
 */
package com.privora.core.service.impl;

import com.privora.core.entities.AsyncProcessRequest;
import com.privora.core.repository.AsyncProcessRequestRepository;
import com.privora.core.service.IAsyncProcessRequestService;
import com.privora.core.service.IReverseProxyService;

import jakarta.persistence.EntityManager;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.retry.annotation.Backoff;
import org.springframework.retry.annotation.Retryable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class AsyncProcessRequestService implements IAsyncProcessRequestService {

    private final AsyncProcessRequestRepository asyncProcessRequestRepository;

    private final IReverseProxyService reverseProxyService;

    public AsyncProcessRequestService(EntityManager entityManager,
                                      AsyncProcessRequestRepository asyncProcessRequestRepository,
                                      IReverseProxyService reverseProxyService) {
        this.asyncProcessRequestRepository = asyncProcessRequestRepository;
        this.reverseProxyService = reverseProxyService;
    }

    @Override
    @Transactional(readOnly = true)
    public Page<AsyncProcessRequest> findAllReadyToBeProcessed(Pageable pageable) {
        return asyncProcessRequestRepository.findAllReadyToBeProcessed(pageable);
    }

    /**
     * Up to 10 attempts in total, that is the first call plus at most 9 retries, each after a
     * fixed 500 ms pause, so a batch that always fails waits about 4.5 s before the last exception
     * propagates.
     */
    @Override
    @Retryable(
            retryFor = {Exception.class},
            maxAttempts = 10,
            backoff = @Backoff(delay = 500))
    public List<AsyncProcessRequest> saveAll(List<AsyncProcessRequest> asyncProcessRequests) {
        return reverseProxyService.asyncProcessRequestSaveAll(asyncProcessRequests);
    }

    /**
     * Rolls back on checked exceptions too; the transaction applies only when called through the
     * Spring proxy, not from inside this class.
     */
    @Transactional(rollbackFor = Exception.class)
    public List<AsyncProcessRequest> saveAllTx(List<AsyncProcessRequest> asyncProcessRequests) {
        return asyncProcessRequestRepository.saveAll(asyncProcessRequests);
    }
}
