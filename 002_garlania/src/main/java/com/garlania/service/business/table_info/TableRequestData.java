package com.garlania.service.business.table_info;

import lombok.Builder;
import lombok.Data;

/**
 * Built by the interceptor; scenarioId is never set there.
 */
@Data
@Builder(toBuilder = true)
public class TableRequestData<T> {
    private Long scenarioId;        // Optional
    private Long rcId;              // Optional
    private String id;              // Optional: request id
    private String tableType;       // Optional: type of table to fetch data for
    private T data;                 // Optional: table data request specific object
    Boolean groupModeEnabled;       // Optional: group mode flag for table requests
    Boolean collapseExpandEnabled;  // Optional: collapse/expand mode flag for table requests
    Integer skip;                   // Optional: result pagination offset
    Integer take;                   // Optional: result limit

}
