/*
 * Holds a current count, a total and a status type, created through Lombok's builder.
 */
package com.garlania.service.business.map;

import com.garlania.service.api.map.MapStatusType;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class MapStatus {
	private int current;
	private int total;
	private MapStatusType status;
}
