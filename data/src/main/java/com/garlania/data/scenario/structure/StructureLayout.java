/*
 * Saves a user's arrangement of one structure graph as an ordered list of node positions, keyed by
 * an id the caller assigns.
 */
package com.garlania.data.scenario.structure;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Node positions a user arranged for one structure graph, stored under a string id.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class StructureLayout {

	/**
	 * The id is not generated, so it must be set before the layout is saved.
	 */
	@Id
	private String id;

	private String graphId;

	/**
	 * Kept in its own collection table; the order column preserves the list order across saves.
	 */
	@ElementCollection
	@OrderColumn
	private List<StructureLayoutNode> layoutNodes = new ArrayList<>();
}
