/*
 * Embeddable position of one graph node, stored only as part of a StructureLayout's node list,
 * with no identity of its own.
 */
package com.garlania.data.scenario.structure;

import jakarta.persistence.Embeddable;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Position of one node in a saved {@link StructureLayout}.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
public class StructureLayoutNode {

	/** id of the node within the graph */
	private String id;

	private double x;

	private double y;
}
