/*
 * Persists the two endpoints of an arrow and gathers its flows in memory. Equality and hashing
 * depend on the endpoints alone, so all flows between the same pair of nodes can be merged into
 * one connection.
 */
package com.garlania.data.scenario.structure;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import com.garlania.data.IModelObject;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An arrow of the network structure view from one node to another, with the flows it stands for.
 * Two connections are equal when they join the same nodes.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Connection implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Scenario scenario;

	@ManyToOne
	private Node from;

	@ManyToOne
	private Node to;

	/** flows behind the connection; built with the view, not stored */
	@Transient
	private Set<ConnectionKey> keys = new LinkedHashSet<>();

	public Connection(Node from, Node to) {
		this.from = from;
		this.to = to;
	}

	public void addConnectionKeys(Collection<ConnectionKey> connectionKeys) {
		// The set ignores keys that are already present and keeps the order of first insertion.
		keys.addAll(connectionKeys);
	}

	@Override
	public boolean equals(Object o) {
		// Direction counts: Connection(a, b) differs from Connection(b, a). id, scenario and keys
		// are ignored, so changing from or to while the connection sits in a hashed collection
		// makes it unfindable there.
		return this == o || o instanceof Connection c && Objects.equals(from, c.from) && Objects.equals(to, c.to);
	}

	@Override
	public int hashCode() {
		return Objects.hash(from, to);
	}
}
