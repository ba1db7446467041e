/*
 * Reads BoxBalance rows from box_balances through Spring Data JPA, combining finders derived from
 * method names with native SQL. The derived finders return one balance matched on exact open and
 * closed flags and a status. The native queries fetch the last balance of a pos, list the poses
 * and users that own balances in a company, and page the balances that overlap a time window,
 * where a user or pos id of 0 means no filter on that column.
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
     * Picks the matching row with the highest id, or an empty Optional when none matches. The
     * status is bound as a String because native SQL compares it directly with the stored status
     * column, so the caller must pass the text held in that column.
     */
    @Query(value = """
                SELECT bb.*
                  FROM box_balances bb
                 WHERE bb.pos_id = :posId
                   AND bb.status = :status
                 ORDER BY bb.id DESC
                 LIMIT 1
                """, nativeQuery = true)
    Optional<BoxBalance> findLastByPosIdAndStatus(@Param("posId") Long posId,
                                                  @Param("status") String status);

    /**
     * Each parameter becomes an equality test joined by AND, and Spring Data turns a null argument
     * into IS NULL; more than one matching row makes the call throw instead of returning one of
     * them.
     */
    Optional<BoxBalance> findByIdAndIsOpenedAndIsClosedAndStatus(Long id,
                                                                 Boolean isOpened, Boolean isClosed,
                                                                 StatusDefinedValue status);

    Optional<BoxBalance> findByUserIdAndPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(Long userId,
                                                                                         Long posId, Long companyId,
                                                                                         Boolean isOpened,
                                                                                         Boolean isClosed,
                                                                                         StatusDefinedValue status);

    /**
     * Same as the finder above but without the user, so balances of any user at the pos match; if
     * two users each hold a matching row, the call throws.
     */
    Optional<BoxBalance> findByPosIdAndCompanyIdAndIsOpenedAndIsClosedAndStatus(Long posId,
                                                                                Long companyId,
                                                                                Boolean isOpened,
                                                                                Boolean isClosed,
                                                                                StatusDefinedValue status);

    /**
     * GROUP BY acts as DISTINCT, so each pos with at least one balance in the company appears
     * once; each element is an Object[] of id and name.
     */
    @Query(value = """
                SELECT p.id, p.name
                  FROM box_balances bb
            INNER JOIN poses p ON bb.pos_id = p.id
                 WHERE bb.company_id = :companyId
                 GROUP BY p.id, p.name
            """, nativeQuery = true)
    List<Object> findAllPosesGroupedByPoses(@Param("companyId") Long companyId);

    /**
     * A posId of 0 makes the pos test true for every row, while a null posId makes both sides
     * unknown, so no row is returned.
     */
    @Query(value = """
                SELECT u.id,u.name,u.last_name
                  FROM box_balances bb
            INNER JOIN users u ON bb.user_id = u.id
                 WHERE bb.company_id = :companyId
                   AND (:posId = 0 OR bb.pos_id = :posId)
                 GROUP BY u.id, u.name, u.last_name
            """, nativeQuery = true)
    List<Object> findAllUsersGroupedByPosesAndUsers(@Param("companyId") Long companyId,
                                                    @Param("posId") Long posId);

    /**
     * The four OR terms test that the balance overlaps [from, to] with inclusive bounds: a balance
     * from 10:00 to 12:00 fails the first two terms for 11:00 to 11:30 but passes the third. A
     * null closing_time makes the last three terms unknown, so such a balance matches only when
     * its opening_time lies in the range. The countQuery repeats the same filter so page totals
     * agree, and ordering comes only from the Pageable.
     */
    @Query(value = """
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
            nativeQuery = true)
    Page<BoxBalance> findAllByUserIdAndPosIdAndDateRange(@Param("companyId") Long companyId,
                                                         @Param("userId") Long userId,
                                                         @Param("posId") Long posId,
                                                         @Param("from") Instant from,
                                                         @Param("to") Instant to,
                                                         Pageable pageable);
}
