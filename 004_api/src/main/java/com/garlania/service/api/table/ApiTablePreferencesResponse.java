/*
 * Holds a table's group ids and aggregation; the no-argument constructor starts with an empty list
 * and a default aggregation instead of nulls.
 */
package com.garlania.service.api.table;

import com.garlania.service.api.ApiIdNameObject;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ApiTablePreferencesResponse {

    public List<ApiIdNameObject> groupIdList;
    public Aggregation aggregation;

    public ApiTablePreferencesResponse() {
        groupIdList = new ArrayList<>();
        aggregation = new Aggregation();
    }
}
