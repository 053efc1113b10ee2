/*
 * Extends ApiIdNameObject with an optional destination, so a statistics type can be limited to one
 * IStatistics destination. Equality and toString include the inherited id and name.
 */
package com.garlania.service.api.statistics;

import com.garlania.data.statistics.IStatistics;
import com.garlania.service.api.ApiIdNameObject;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Value type of statistics (id = type constant name, name = its display name), optionally limited
 * to one destination.
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
@NoArgsConstructor
public class ApiStatisticsType extends ApiIdNameObject {

    /**
     * The only destination whose statistics have this type; null when it applies to all
     */
    public IStatistics.Destination destination;

    /**
     * Leaves destination null, so the type applies to every destination.
     */
    public ApiStatisticsType(String id, String name) {
        super(id, name);
    }

    /**
     * Passing null here has the same effect as the two-argument constructor.
     */
    public ApiStatisticsType(String id, String name, IStatistics.Destination destination) {
        super(id, name);
        this.destination = destination;
    }
}
