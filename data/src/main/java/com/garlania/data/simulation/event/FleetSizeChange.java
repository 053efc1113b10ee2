/*
 * An event type that sets the own fleet size of one vehicle type at a site chosen by name.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IFacility;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Changes the number of own vehicles of one type at a site. */
@Getter
@Setter
@NoArgsConstructor
public class FleetSizeChange implements IEventType {

	@Parameter(name = "Site", type = EditorType.SiteCombo)
	private String site;

	@Parameter(name = "Vehicle type", type = EditorType.VehicleCombo)
	private String vehicleType;

	@Parameter(name = "Fleet size", type = EditorType.IntEditor)
	private int size;

	@Override
	public void action() {
		IFacility<?> sim = EventObjects.facility(site);
		VehicleType type = EventObjects.byName(VehicleType.class, vehicleType);
		// Acts only when the named facility is a DC in the run and the vehicle type exists;
		// otherwise nothing changes.
		if (sim instanceof IDC dc && type != null) {
			// The editor's integer is passed as it is, including zero or negative values.
			dc.setFleetSize(type, size);
		}
	}
}
