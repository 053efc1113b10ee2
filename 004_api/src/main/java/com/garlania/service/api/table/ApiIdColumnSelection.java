/*
 * Selects rows within one column by a list of long ids.
 */
package com.garlania.service.api.table;

import java.util.List;

public class ApiIdColumnSelection {
    public String columnId;
    public List<Long> idList;
}
