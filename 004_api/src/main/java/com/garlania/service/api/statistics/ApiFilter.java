/*
 * Plain data holder with public mutable fields linking a filter id to a configuration id, a
 * statistics key and id/name items.
 */
package com.garlania.service.api.statistics;

import com.garlania.data.statistics.StatisticsKey;
import com.garlania.service.api.ApiIdNameObject;

import java.util.List;

public class ApiFilter {
    public Long id;
    public Long configurationId;
    public StatisticsKey key;
    public List<ApiIdNameObject> itemsIdList;

}
