/*
 * A public-field holder that pairs a StatisticsKey with the chosen values as id and name options.
 * Lombok adds getters, setters, equals over both fields and an all-arguments constructor.
 */
package com.garlania.service.api.charts;

import java.util.List;

import com.garlania.data.statistics.StatisticsKey;
import com.garlania.service.api.ApiIdNameObject;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A chart filter: the key it filters on and the values chosen.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ApiChartFilter {

    public StatisticsKey key;

    public List<ApiIdNameObject> values;
}
