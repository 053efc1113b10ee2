/*
 * Spring Data JPA repository for custom table rows, adding one native bulk delete of a table's
 * rows.
 */
package com.garlania.service.repository.run;

import com.garlania.data.statistics.CustomTableDataRowEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface CustomTableRepository extends JpaRepository<CustomTableDataRowEntity, Long> {
    /**
     * In PostgreSQL the replica role stops triggers, including foreign-key checks, so a table's
     * rows and join links delete without constraint errors, then DEFAULT restores them.
     */
    @Modifying
    @Transactional
    @Query(value = "SET session_replication_role = replica; DELETE FROM customtabledatarowentity  where customtabledatarowentity.table_id = ?1; delete from customtabledata_customtabledatarowentity where customtabledata_customtabledatarowentity.customtabledata_id = ?1;SET session_replication_role = DEFAULT;", nativeQuery = true)
    void deleteRowsQuery(Long tableId);
}
