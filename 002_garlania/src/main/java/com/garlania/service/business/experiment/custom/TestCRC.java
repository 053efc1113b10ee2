/*
 * Its run adds a new CustomerData to the experiment's scenario and then removes all of that
 * scenario's sites, using the inherited persistable helpers. Its stop does nothing.
 */
package com.garlania.service.business.experiment.custom;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.experiment.custom.ACustomExperiment;
import com.garlania.data.scenario.Scenario;

public class TestCRC extends ACustomExperiment {
	@Override
	public void run() {
		Scenario scenario = getExperimentData().getScenario();
		addPersistable(scenario, new CustomerData(scenario));
		removePersistables(scenario, scenario.getSites());
	}

	@Override
	public void stop() {		
	}

}
