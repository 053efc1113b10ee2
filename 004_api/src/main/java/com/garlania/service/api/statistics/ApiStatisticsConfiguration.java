/*
 * Statistics configuration data with public fields; Lombok adds a no-argument constructor,
 * toString, and an all-argument constructor whose parameters follow field declaration order.
 */
package com.garlania.service.api.statistics;

import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@ToString
public class ApiStatisticsConfiguration {
    public Long id;
    public String i18nName;
    public ValueType typeId;
    public boolean isEnabled;
    public List<StatisticsKey> detailKeyList;
    public List<StatisticsKeys> collectingDetails;
}
