/*
 * An event type that opens or closes one facility, chosen by name, in the running simulation.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.SiteState;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Opens or closes a facility. */
@Getter
@Setter
@NoArgsConstructor
public class FacilityStateChange implements IEventType {

	@Parameter(name = "Facility", type = EditorType.FacilityCombo)
	private String facility;

	@Parameter(name = "Open", type = EditorType.SwitchEditor)
	private boolean open;

	@Override
	public void action() {
		IFacility<?> sim = EventObjects.facility(facility);
		if (sim != null) {
			// On gives Open and off gives Closed. A new instance has open set to false, so it
			// closes unless switched on. An unknown facility leaves everything unchanged.
			sim.setState(open ? SiteState.Open : SiteState.Closed);
		}
	}
}
