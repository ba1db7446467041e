/*
 * Declares the Spring Data JPA queries behind box balances: a JPQL lookup of the latest row per
 * pos, derived finders for the currently opened box, native GROUP BY listings of poses and users
 * that own balances, and a paged native search by company, user, pos and time window. In the
 * native queries, a userId or posId of 0 switches off the filter on that column.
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
   * Latest means highest id, not latest opening_time: with rows 7 and 9 for the same pos and
   * status, row 9 is returned.
   */
  @Query(
        """
        SELECT bb
          FROM BoxBalance bb
         WHERE bb.pos.id = :posId
           AND bb.status = :status
         ORDER BY bb.id DESC
         LIMIT 1
        """
      )
  Optional<BoxBalance> findLastByPosIdAndStatus(@Param("posId") Long posId, @Param("status") StatusDefinedValue status);

  /**
   * Spring Data builds these finders from the method names and binds arguments by position, so
   * argument order must follow the name; more than one matching row raises an exception instead of
   * picking one.
   */
  Optional<BoxBalance> findByIdAndIsOpenedAndIsClosedAndStatus(Long id, Boolean isOpened, Boolean isClosed, StatusDefinedValue status);

  Optional<BoxBalance> findByUserIdAndPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(
    Long userId, 
    Long posId, 
    Long companyId, 
    Boolean IsOpened, 
    Boolean isClose, 
    StatusDefinedValue status
  );

  Optional<BoxBalance> findByPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(
    Long posId, 
    Long companyId, 
    Boolean IsOpened, 
    Boolean isClose, 
    StatusDefinedValue status
  );

  /**
   * Multi-column native results come back as one Object[] per row, typed here as Object; GROUP BY
   * collapses many balances of one pos into a single row.
   */
  @Query(
        value = """
                    SELECT p.id, p.name
                      FROM box_balances bb
                INNER JOIN poses p ON bb.pos_id = p.id
                     WHERE bb.company_id = :companyId
                     GROUP BY p.id, p.name
                """, 
        nativeQuery = true 
      )
  List<Object> findAllPosesGroupedByPoses(@Param("companyId") Long companyId);

  @Query(
        value = """
                    SELECT u.id,u.name,u.last_name
                      FROM box_balances bb
                INNER JOIN users u ON bb.user_id = u.id
                     WHERE bb.company_id = :companyId
                       AND (:posId = 0 OR bb.pos_id = :posId)
                     GROUP BY u.id, u.name, u.last_name
                """, 
        nativeQuery = true
      )
  List<Object> findAllUsersGroupedByPosesAndUsers(@Param("companyId") Long companyId, @Param("posId") Long posId);

  /**
   * A row matches when its open span overlaps [from, to]. With from 10:00 and to 12:00, a box from
   * 09:00 to 11:00 passes by closing_time, and one from 08:00 to 14:00 passes by the third test. A
   * null closing_time makes the BETWEEN tests against it unknown, so a still-open box matches only
   * if opening_time falls in the window. countQuery repeats the same joins and filters so page
   * totals agree with the content. Ordering comes only from the Pageable sort.
   */
  @Query(
        value    = """
                   SELECT bb.*
                      FROM box_balances bb
                INNER JOIN users u ON u.id = bb.user_id
                INNER JOIN poses p ON p.id = bb.pos_id
                     WHERE bb.company_id = :companyId
                       AND (:userId = 0 OR bb.user_id = :userId)
                       AND (:posId = 0 OR bb.pos_id = :posId)
                       AND (
                               (bb.opening_time BETWEEN :from AND :to)
                             OR (bb.closing_time BETWEEN :from AND :to)
                             OR (:from BETWEEN bb.opening_time AND bb.closing_time)
                             OR (:to BETWEEN bb.opening_time AND bb.closing_time)
                           )
                    """, 
        countQuery = """
                        SELECT count(bb.id)
                          FROM box_balances bb
                    INNER JOIN users u ON u.id = bb.user_id
                    INNER JOIN poses p ON p.id = bb.pos_id
                         WHERE bb.company_id = :companyId
                           AND (:userId = 0 OR bb.user_id = :userId)
                           AND (:posId = 0 OR bb.pos_id = :posId)
                           AND (
                                    (bb.opening_time BETWEEN :from AND :to)
                                 OR (bb.closing_time BETWEEN :from AND :to)
                                 OR (:from BETWEEN bb.opening_time AND bb.closing_time)
                                 OR (:to BETWEEN bb.opening_time AND bb.closing_time)
                               )
                      """, 
        nativeQuery = true
      )
  Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(
    @Param("companyId") Long companyId, 
    @Param("userId") Long userId, 
    @Param("posId") Long posId, 
    @Param("from") Instant from, 
    @Param("to") Instant to, 
    Pageable pageable
  );  



}
