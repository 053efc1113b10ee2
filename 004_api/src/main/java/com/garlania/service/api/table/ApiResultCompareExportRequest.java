/*
 * Mutable request naming the KPI metric ids and the resultRcIdList entries for a comparison
 * export. toBuilder lets a caller change a copy without altering the source.
 */
package com.garlania.service.api.table;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder(toBuilder = true)
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class ApiResultCompareExportRequest {
    private List<String> kpiMetricsIdList;
    private List<Long> resultRcIdList;
}
