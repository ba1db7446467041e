/*
 * Reads BoxBalance records with Spring Data JPA. Derived finders fetch one record by its open and
 * closed flags plus status. Native SQL returns the latest record of a pos, distinct pos or user
 * rows of a company, and a page of records that overlap a time window. In the native queries a
 * userId or posId of 0 turns that filter off.
 */
package com.privora.core.repository;

import com.privora.core.entities.BoxBalance;
import com.privora.core.entities.status.StatusDefinedValue;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BoxBalanceRepository extends JpaRepository<BoxBalance, Long> {

  /**
   * The row with the highest id among those matching pos and status is returned, or empty when
   * none match. Status is a String because the native SQL binds it straight to the column.
   */
  @Query(value = "SELECT bb.* " +
      "FROM box_balance bb " +
      "WHERE bb.pos_id = :posId " +
      "  AND bb.status = :status " +
      "ORDER BY bb.id DESC " +
      "LIMIT 1 ", nativeQuery = true)
  Optional<BoxBalance> findLastByPosIdAndStatus(@Param("posId") Long posId,
                                                @Param("status") String status);

  /**
   * Every argument must match. The result is empty when nothing matches, and Spring Data throws
   * rather than choosing when several rows match.
   */
  Optional<BoxBalance> findByIdAndIsOpenedAndIsClosedAndStatus(Long id,
                                                               Boolean isOpened,
                                                               Boolean isClosed,
                                                               StatusDefinedValue status);

  Optional<BoxBalance> findByUserIdAndPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(Long userId,
                                                                                       Long posId,
                                                                                       Long companyId,
                                                                                       Boolean isOpened,
                                                                                       Boolean isClosed,
                                                                                       StatusDefinedValue status);

  /**
   * With no user in the conditions, any user's record at the pos counts, so two users holding
   * matching records at one pos make the call throw.
   */
  Optional<BoxBalance> findByPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(Long posId,
                                                                              Long companyId,
                                                                              Boolean isOpened,
                                                                              Boolean isClosed,
                                                                              StatusDefinedValue status);

  /**
   * Each element is an Object[] of pos id and name, and grouping lists each pos with any box
   * balance in the company once.
   */
  @Query(value = "SELECT p.id, p.name " +
      "FROM box_balance bb " +
      "INNER JOIN pos p " +
      "ON bb.pos_id = p.id " +
      "WHERE bb.company_id = :companyId " +
      "GROUP BY p.id, p.name ", nativeQuery = true)
  List<Object> findAllPosesGroupedByPoses(@Param("companyId") Long companyId);

  /**
   * Each element is an Object[] of user id, name and last name. A posId of 0 lists the users with
   * any box balance in the company, while a posId of 5 lists only those at pos 5. A null posId
   * leaves both tests unknown, so nothing matches.
   */
  @Query(value = "SELECT u.id,u.name,u.last_name " +
      "FROM box_balance bb " +
      "INNER JOIN user u " +
      "ON bb.user_id = u.id " +
      "WHERE bb.company_id = :companyId " +
      "  AND (:posId = 0 OR bb.pos_id = :posId) " +
      "GROUP BY u.id, u.name, u.last_name ", nativeQuery = true)
  List<Object> findAllUsersGroupedByPosesAndUsers(@Param("companyId") Long companyId,
                                                  @Param("posId") Long posId);


  /**
   * The four OR branches keep any record whose opening-to-closing span overlaps from..to. For
   * example, a box from 10:00 to 14:00 matches 12:00–18:00 through its closing time, and matches
   * 11:00–12:00 because :from lies inside it. A null closing_time leaves only the opening_time
   * test able to match. The countQuery repeats every join and filter so that the totals agree with
   * the page content.
   */
  @Query(value = "SELECT bb.* " +
      "FROM box_balance bb " +
      "INNER JOIN user u " +
      "ON u.id = bb.user_id " +
      "INNER JOIN pos p " +
      "ON p.id = bb.pos_id " +
      "WHERE bb.company_id = :companyId " +
      "  AND (:userId = 0 OR bb.user_id = :userId) " +
      "  AND (:posId = 0 OR bb.pos_id = :posId) " +
      "  AND ( (bb.opening_time BETWEEN :from AND :to) " +
      "    OR (bb.closing_time BETWEEN :from AND :to) " +
      "    OR (:from BETWEEN bb.opening_time AND bb.closing_time) " +
      "    OR (:to BETWEEN bb.opening_time AND bb.closing_time) ) ",
      countQuery = "SELECT count(bb.id) " +
      "FROM box_balance bb " +
      "INNER JOIN user u " +
      "ON u.id = bb.user_id " +
      "INNER JOIN pos p " +
      "ON p.id = bb.pos_id " +
      "WHERE bb.company_id = :companyId " +
      "  AND (:userId = 0 OR bb.user_id = :userId) " +
      "  AND (:posId = 0 OR bb.pos_id = :posId) " +
      "  AND ( (bb.opening_time BETWEEN :from AND :to) " +
      "    OR (bb.closing_time BETWEEN :from AND :to) " +
      "    OR (:from BETWEEN bb.opening_time AND bb.closing_time) " +
      "    OR (:to BETWEEN bb.opening_time AND bb.closing_time) ) ", nativeQuery = true)
  Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(@Param("companyId") Long companyId,
                                                       @Param("userId") Long userId,
                                                       @Param("posId") Long posId,
                                                       @Param("from") Instant from,
                                                       @Param("to") Instant to,
                                                       Pageable pageable);
}
