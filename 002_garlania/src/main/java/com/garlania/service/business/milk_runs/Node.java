/*
 * An abstract routing node with time windows. Subclasses supply its location, name and facility
 * data, and the path infos leading into and out of it. SuperBuilder lets subclass builders set the
 * time windows.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.location.Location;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Data
public abstract class Node {
    private List<TimeWindow> timeWindows;

    public abstract Location getLocation();
    public abstract String getName();
    public abstract IDestinationData getFacilityData();
    public abstract Set<PathInfo> getPathInfosFrom();
    public abstract Set<PathInfo> getPathInfosTo();
}
