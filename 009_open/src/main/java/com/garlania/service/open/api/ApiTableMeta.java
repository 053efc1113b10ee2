/*
 * Describes one table for the Open API, listing every ScenarioType that contains it; built through
 * the Lombok builder.
 */
package com.garlania.service.open.api;

import com.garlania.data.scenario.ScenarioType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A scenario table: its id, translated name and the scenario types that have it.
 */
@Data
@Builder
public class ApiTableMeta {

	private String id;

	private String name;

	private List<ScenarioType> scenarioTypes;
}
