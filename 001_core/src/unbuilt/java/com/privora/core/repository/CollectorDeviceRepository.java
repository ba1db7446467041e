/*
 * Spring Data JPA access to CollectorDevice rows by Long id, using only the inherited CRUD, paging
 * and sorting methods.
 */
package com.privora.core.repository;

import com.privora.core.entities.CollectorDevice;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface CollectorDeviceRepository extends JpaRepository<CollectorDevice, Long> {

}
