/*
 * An event type that adds a fixed expense to one facility's statistics when the event fires. The
 * facility is chosen by name in the editor.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.model.IFacility;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Books a one-off expense at a facility. */
@Getter
@Setter
@NoArgsConstructor
public class AdditionalExpense implements IEventType {

	@Parameter(name = "Facility", type = EditorType.FacilityCombo)
	private String facility;

	@Parameter(name = "Expense", type = EditorType.DoubleEditor)
	private double expense;

	@Override
	public void action() {
		// Resolves the stored name to the running simulated facility. An unknown name yields null,
		// and the event then does nothing.
		IFacility<?> sim = EventObjects.facility(facility);
		if (sim != null) {
			// Records the amount under the other-costs statistics key, passed on unchanged even
			// when zero or negative.
			ALX.statistics().addValue(sim, "i18n-StatisticsNames_OtherCosts", expense);
		}
	}
}
