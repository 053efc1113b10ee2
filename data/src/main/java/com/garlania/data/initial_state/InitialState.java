/*
 * Stores, as a JPA entity, a named and described moment of a scenario's simulation; the initial
 * objects point to it, not the other way round.
 */
package com.garlania.data.initial_state;

import java.time.LocalDateTime;

import com.garlania.data.IModelObject;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A saved moment of a simulation run: the initial objects referring to it describe the state of the
 * supply chain at {@link #dateTime}, from which a later simulation may start.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InitialState implements IModelObject {

	/**
	 * The id is left null until the persistence provider generates it on saving.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private String name;

	private String description;

	private LocalDateTime dateTime;

	@ManyToOne
	private Scenario scenario;

	public InitialState(Scenario scenario) {
		this.scenario = scenario;
	}

	@Override
	public String toString() {
		// Shows the name and gives null when no name is set.
		return name;
	}
}
