/*
 * Holds TypeToken constants for mapping to lists of scenario, run configuration and run summaries.
 * Each anonymous subclass keeps its List element type, which a plain Class cannot carry, and that
 * type can be passed to ModelMapper's map through getType().
 */
package com.garlania.service.api.mapper;

import com.garlania.service.api.experiment.ApiBasicRunConfiguration;
import com.garlania.service.api.run.ApiBasicRun;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;

import java.util.List;

import org.modelmapper.TypeToken;

public class Tokens {

	public final static TypeToken API_SCENARIO_BASIC_LIST = new TypeToken<List<ApiScenarioBasicResponse>>() {};
	
	public final static TypeToken API_RC_BASIC_LIST = new TypeToken<List<ApiBasicRunConfiguration>>() {};
	
	public final static TypeToken API_RUN_BASIC_LIST = new TypeToken<List<ApiBasicRun>>() {};
	
	
}
