/*
 * Lists the scenarios a comparison goes through, with each index giving one scenario in stored
 * order.
 */
package com.garlania.data.experiment.variation.variator;

import com.garlania.data.IModelObject;
import com.garlania.data.experiment.variation.AbstractVariator;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/** The scenarios a comparison experiment runs, one at a time. */
@Getter
@Setter
@Entity
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class ScenarioVariator extends AbstractVariator implements IModelObject {

	/**
	 * Many-to-many without cascade: the variator only refers to scenarios, which exist on their
	 * own and may appear in several variators; the join table's order column keeps the order.
	 */
	@ManyToMany
	@JoinTable(name = "ScenarioVariator_Scenario")
	@OrderColumn
	private List<Scenario> values = new ArrayList<>();

	public void addValue(Scenario scenario) {
		values.add(scenario);
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public Scenario getValue(int index) {
		return values.get(index);
	}
}
