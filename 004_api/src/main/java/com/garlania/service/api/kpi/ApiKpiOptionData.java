/*
 * Lombok data holder for a KPI option's description, type id and a nullable Boolean removed flag.
 */
package com.garlania.service.api.kpi;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ApiKpiOptionData {

    private String description;

    private String typeId;

    private Boolean removed;

}
