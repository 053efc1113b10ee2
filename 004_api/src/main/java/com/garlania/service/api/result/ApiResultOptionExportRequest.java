/*
 * Holds the inputs for exporting result options: one result id plus lists of result-option ids and
 * KPI metric ids, with Lombok-generated accessors, builder and constructors.
 */
package com.garlania.service.api.result;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ApiResultOptionExportRequest {

    private Long resultRcId;
    private List<Long> resultOptionIdList;
    private List<String> kpiMetricsIdList;

}
