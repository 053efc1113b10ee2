/*
 * Lombok request body holding three lists of id strings (all, added and removed) and a list of
 * destination types.
 */
package com.garlania.service.api.kpi;

import com.garlania.data.kpi.KpiMetricDestinationType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class ApiKpiTypesRequest {

    private List<String> ids;

    private List<String> addedIds;

    private List<String> removedIds;

    private List<KpiMetricDestinationType> destinations;


}
