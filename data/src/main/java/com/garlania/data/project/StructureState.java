/*
 * Mutable cache of built nodes and connections, with a flag telling whether they must be rebuilt.
 * The lists are final, so Lombok gives them no setter and their contents are changed in place.
 */
package com.garlania.data.project;

import com.garlania.data.scenario.structure.Connection;
import com.garlania.data.scenario.structure.Node;
import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * The network structure built for a view, kept until the structure or the filter changes.
 */
@Getter
@Setter
public class StructureState {

	private final List<Node> structureNodes = new ArrayList<>();
	private final List<Connection> structureConnections = new ArrayList<>();
	/** Starts true so that the first use builds the structure. */
	private boolean structureChanged = true;
	private boolean includeFilterInfo;
}
