/*
 * Holds a total entity count together with a list of entity data, with Lombok-generated value
 * equality, hash code and toString.
 */
package com.garlania.service.api.table;

import com.garlania.service.api.ApiClassData;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiTableData {
    public long totalEntityCount;
    public List<ApiClassData> entityList;
}
