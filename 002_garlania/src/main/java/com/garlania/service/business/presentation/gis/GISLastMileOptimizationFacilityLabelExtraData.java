/*
 * Extra label data holding a list of positions, with builder, getter, equality and toString
 * generated by Lombok.
 */
package com.garlania.service.business.presentation.gis;

import java.util.List;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Builder
@Getter
@EqualsAndHashCode
@ToString
public class GISLastMileOptimizationFacilityLabelExtraData implements IGISFacilityLabelExtraData {

	private final List<Integer> positions;
}
