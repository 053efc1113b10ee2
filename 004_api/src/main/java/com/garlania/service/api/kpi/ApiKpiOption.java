/*
 * One entry of a KPI option list, built with the Lombok builder; group places it under a KPI
 * metric type group, and data carries its extra values.
 */
package com.garlania.service.api.kpi;

import com.garlania.data.kpi.KpiMetricTypeGroup;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An option of a KPI list: id, option id, display name, its group and extra data.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ApiKpiOption {

    private String id;

    /** Id of the option (e.g. the result option) this entry stands for, when it differs from id. */
    private String optionId;

    private String name;

    private KpiMetricTypeGroup group;

    private ApiKpiOptionData data;
}
