/*
 * Facility marker that records the stop numbers at which a route visits it, pushed and popped like
 * a stack, and lists them in its description.
 */
package com.garlania.service.business.presentation.gis;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.location.Location;

import java.util.ArrayList;
import java.util.List;

public class GISFacilityLabelOrdered extends GISFacilityLabel {

	private final List<Integer> indexes = new ArrayList<>();

	public GISFacilityLabelOrdered(double lat, double lon, Location location, String title, String description, FacilityData fData) {
		super(lat, lon, location, title, description, fData);
	}

	public void addIndex(int i) {
		indexes.add(i);
	}

	public int getLastIndex() {
		// -1 signals that no stop was recorded.
		return indexes.size() > 0 ? indexes.get(indexes.size() - 1) : -1;
	}

	@Override
	public String getDescription() {
		// Example: indexes [2, 5] append two lines, "Stop #2" and "Stop #5".
		String newDescription = super.getDescription();
		for (int i = 0; i < indexes.size(); i++) {
			newDescription += "\nStop #" + indexes.get(i);
		}
		return newDescription;
	}

	public void removeLastIndex() {
		if (indexes.size() > 0) {
			indexes.remove(indexes.size() - 1);
		}
	}

	public boolean multipleStops() {
		return indexes.size() > 1;
	}
}
