/*
 * JPQL lookups of KpiMetric rows by the id of their rc association, optionally narrowed to a set
 * of type strings, or by a set of metric ids.
 */
package com.garlania.service.repository.kpi;

import com.garlania.data.kpi.KpiMetric;

import java.util.Collection;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface KPIMetricRepository extends JpaRepository<KpiMetric, Long>
{

	/**
	 * Navigating k.rc.id acts as an inner join, so metrics without an rc are never returned.
	 */
	@Query(value = "SELECT k FROM KpiMetric k WHERE k.rc.id = :rcId")
	List<KpiMetric> findByRcId(@Param("rcId") Long RcId);

	@Query(value = "SELECT k FROM KpiMetric k WHERE k.rc.id = :rcId and k.type in :type")
	List<KpiMetric> findByTypeInAndRcId(@Param("type") Collection<String> type, @Param("rcId") Long RcId);

	@Query(value = "SELECT k FROM KpiMetric k WHERE k.id IN :ids")
	List<KpiMetric> findByIdIn(@Param("ids") Collection<Long> ids);

}
