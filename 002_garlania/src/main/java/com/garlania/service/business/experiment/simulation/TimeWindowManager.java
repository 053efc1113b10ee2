/*
 * At init, gives each time window processor the non-excluded windows that apply to the facility
 * owning it. That facility is either the processor's direct owner or that owner's owner. Updating
 * a processor runs its initAndRun.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.TimeWindowProcessing;

import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.time_windows.TimeWindow;
import com.anylogic.engine.Agent;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeWindowManager extends AbstractManager<TimeWindowProcessing>{

	private static final Logger LOGGER=LoggerFactory.getLogger(TimeWindowManager.class);
	
	public TimeWindowManager(ALXManager manager) {
		super(manager);
	}

	@Override
	protected void init() {
		List<TimeWindow> windows = getScenario().getPersistables(true, TimeWindow.class).filterExcluded();

		for(TimeWindowProcessing processor:objects) {
			// The filter is run for every window of every processor, so a processor with no
			// facility owner fails on the first window checked.
			processor.setWindows(windows.stream().filter(w-> {
				Agent owner = processor.getOwner();
				// The direct owner is checked first; a facility there decides applicability.
				if(owner instanceof IFacility<?> facilityOwner)
					return w.isApplicable(facilityOwner.getData());
				// Otherwise the facility is looked for one level higher.
				if(owner!=null) {
					Agent ownerOwner = owner.getOwner();
					if(ownerOwner instanceof IFacility<?> ownerFacility)
						return w.isApplicable(ownerFacility.getData());
				}
					// Neither level is a facility, so init stops with an exception that names the
					// owner's class.
					throw new RuntimeException("Cannot find facility-type owner of agent: "+processor.getOwner().getClass().getName());
			}).toList());
		};
		
	}
	
	@Override
	protected void update(TimeWindowProcessing object) {
		object.initAndRun();
	}

}
