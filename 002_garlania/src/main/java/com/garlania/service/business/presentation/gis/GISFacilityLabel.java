/*
 * Facility marker at a fixed latitude and longitude. updateXY projects the point to pixels at
 * cachedZoom and subtracts half the image size so the image is centred on it. The label also
 * carries display flags and optional extra data that callers set.
 */
package com.garlania.service.business.presentation.gis;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.service.business.presentation.FacilityLabel;

public class GISFacilityLabel extends FacilityLabel<FacilityData> {

	private final Location location;
	private final double lat;
	private final double lon;
	private final FacilityData<?> facilityData;
	private IGISFacilityLabelExtraData labelExtraData = null;
	private boolean alwaysShowLabel = false;
	private boolean backward = false;

	public GISFacilityLabel(double lat, double lon, Location location, String title, String description, FacilityData<?> facilityData) {
		// Wraps the single facility as a one-element list for the base class's type detection.
		super(title, description, facilityData);
		this.lat = lat;
		this.lon = lon;
		this.location = location;
		this.facilityData = facilityData;
	}

	@Override
	protected void updateXY() {
		int x = MercatorProj.LonToX(lon, cachedZoom);
		int y = MercatorProj.LatToY(lat, cachedZoom);
		// Example: a 40 px wide image at projected x 500 gets locationX 480.
		x -= imageWidth / 2;
		y -= imageHeight / 2;

		// Uses the plain setters, which, unlike setImageWidth, apply no centring shift.
		setLocationX(x);
		setLocationY(y);
	}

	public FacilityData<?> getFacilityData() {
		return facilityData;
	}

	public Location getLocation() {
		return location;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public boolean isAlwaysShowLabel() {
		return alwaysShowLabel;
	}

	public boolean isBackward() {
		return backward;
	}

	public void setAlwaysShowLabel(boolean alwaysShowLabel) {
		this.alwaysShowLabel = alwaysShowLabel;
	}

	public void setBackward(boolean backward) {
		this.backward = backward;
	}

	public IGISFacilityLabelExtraData getLabelExtraData() {
		return labelExtraData;
	}

	public void setLabelExtraData(IGISFacilityLabelExtraData labelExtraData) {
		this.labelExtraData = labelExtraData;
	}
}
