/*
 * Request holding id-based selections across several columns plus one untyped value.
 */
package com.garlania.service.api.table;

import java.util.List;

public class ApiIdSelectionValueRequest {
    public List<ApiIdColumnSelection> idSelectionList;
    public Object value;
}
