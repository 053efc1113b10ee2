/*
 * A result option's id and description with its values as key-value pairs; a list keeps their
 * order and allows repeated keys.
 */
package com.garlania.service.open.api;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A result option of an experiment run with its numeric values.
 */
@Data
@Builder
public class ApiExperimentResultOption {

	private Integer id;

	private String description;

	private List<KeyValue> data;

	@Data
	@Builder
	public static class KeyValue {

		private String key;

		private Double value;
	}
}
