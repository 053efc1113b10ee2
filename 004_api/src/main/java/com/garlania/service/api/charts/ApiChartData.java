/*
 * Holds a chart's identity and type together with its list of entities and two counters. The
 * technical-row counter is derived on demand from the entity list.
 */
package com.garlania.service.api.charts;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The type parameter is the entity type in entityList. Only entries of ApiTableChartData.Row take
 * part in the technical-row count.
 */
@EqualsAndHashCode
@NoArgsConstructor
@AllArgsConstructor
@ToString
public class ApiChartData<T> {

    public long id;

    public ApiChartType type;

    public int totalEntityCount = 0;

    public int totalTechnicalRowCount = 0;

    public List<T> entityList = new ArrayList<>();

    public ApiChartData(long id, ApiChartType type) {
        this.id = id;
        this.type = type;
    }

    /**
     * Must run after entityList is filled, because nothing else updates totalTechnicalRowCount.
     * Only rows whose technical flag is true are counted, and any other entity type counts as
     * zero. For example, three rows with two flagged technical give 2.
     */
    public void computeTotalTechnicalRowCount() {
        long count = 0L;
        for (T entity : entityList) {
            if (entity instanceof ApiTableChartData.Row row && row.technical) {
                ++count;
            }
        }
        totalTechnicalRowCount = (int) count;
    }

}
