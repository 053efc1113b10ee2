/*
 * A depot is a routing Node that delegates its location, name, facility data, time windows and
 * path information to the DC it wraps. Because these values are read through the DC on every call,
 * any change to that DC shows up here. It also carries an index.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.location.Location;

import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@Data
@SuperBuilder
public class Depot extends Node {
	// Node data is taken from the underlying DC
	@Override
	public Location getLocation() {
		return dc.getLocation();
	}
	@Override
	public String getName() {
		return dc.getName();
	}
	@Override
	public IDestinationData getFacilityData() {
		return dc.getFacilityData();
	}
	@Override
	public List<TimeWindow> getTimeWindows(){
		return dc.getTimeWindows();
	}
	@Override
	public Set<PathInfo> getPathInfosFrom() {
		return dc.getPathInfosFrom();
	}
	@Override
	public Set<PathInfo> getPathInfosTo() {
		return dc.getPathInfosTo();
	}
	
	/**
	 * This field must be set before any overridden getter is called, because each of those getters
	 * dereferences it without a null check.
	 */
	private DC dc;
	private int index;
}
