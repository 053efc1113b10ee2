/*
 * Returns rows as ApiStrictClassData. totalEntityCount is a primitive long, so it is 0, never
 * null, when not set.
 */
package com.garlania.service.open.api;

import java.util.List;

import lombok.Builder;
import lombok.Data;

/**
 * A page of table rows whose property values carry their type.
 */
@Data
@Builder
public class ApiStrictTableData {

	private long totalEntityCount;

	private List<ApiStrictClassData> entityList;
}
