/*
 * Looks up KpiSettings by the id of their rc, where one match is expected, or lists them by the rc
 * id reached through compareResult with a derived query.
 */
package com.garlania.service.repository.kpi;

import com.garlania.data.kpi.KpiSettings;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface KPISettingsRepository extends JpaRepository<KpiSettings, Long>
{
	@Query(value = "SELECT k FROM KpiSettings k WHERE k.rc.id = :rcId")
	KpiSettings findByRcId(@Param("rcId") Long RcId);

	List<KpiSettings> findByCompareResultRcId(Long rcId);

}
