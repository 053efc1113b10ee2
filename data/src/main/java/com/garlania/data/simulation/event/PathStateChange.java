/*
 * An event type that blocks or unblocks every simulated path built from one path row chosen by
 * name.
 */
package com.garlania.data.simulation.event;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.path.PathData;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** Blocks the paths built from a path row, or puts them back into use. */
@Getter
@Setter
@NoArgsConstructor
public class PathStateChange implements IEventType {

	@Parameter(name = "Path", type = EditorType.PathCombo)
	private String path;

	/**
	 * Defaults to true, so a new event blocks unless switched off.
	 */
	@Parameter(name = "Blocked", type = EditorType.SwitchEditor)
	private boolean blocked = true;

	@Override
	public void action() {
		// An unknown name ends the action without changes.
		PathData data = EventObjects.byName(PathData.class, path);
		if (data == null) {
			return;
		}
		// Every simulated path built from the row gets the same state.
		for (ISourcePath p : ALX.getPaths(data)) {
			// setPathBlocked takes true to unblock
			ALX.setPathBlocked(p, !blocked);
		}
	}
}
