/*
 * Common contract of facilities and groups (naming, location, facility type, group flag and icon),
 * so callers can treat both alike.
 */
package com.garlania.data.basic.facility;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.location.Location;

/**
 * A facility (customer, site, supplier) or a group of facilities.
 */
public interface IFacilityData extends IPersistable {

	void setName(String name);

	/** The facility's location; null for groups. */
	Location getLocation();

	FacilityType getFacilityType();

	boolean isGroup();

	Icon getIcon();
}
