/*
 * Lists one scenario by id, name and ScenarioType, and is built through the Lombok builder.
 */
package com.garlania.service.open.api;

import com.garlania.data.scenario.ScenarioType;

import lombok.Builder;
import lombok.Data;

/**
 * A scenario as the Open API lists it: id, name and type.
 */
@Data
@Builder
public class ApiScenarioData {

	private Long id;

	private String name;

	private ScenarioType type;
}
