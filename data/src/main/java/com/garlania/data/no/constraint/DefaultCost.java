/*
 * Entity for one cost total of a scenario, typed by a CostType stored by constant name. Its
 * assigned name is simply its name, so an expression member pointing at it through IPLEWrapper is
 * written with that name. isExpression holds only while the name is non-empty.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.no.ANOPersistable;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One cost total of the optimization (transport, supply, revenue ...), usable as a variable of
 * expressions under its name.
 */
@Entity(name = "DefaultCost")
@Getter
@Setter
@NoArgsConstructor
public class DefaultCost extends ANOPersistable implements IPossiblyLinearExpression {

	@Enumerated(EnumType.STRING)
	private CostType costType;

	public DefaultCost(Scenario scenario) {
		super(scenario);
	}

	public DefaultCost(Scenario scenario, CostType costType, String name) {
		super(scenario);
		this.costType = costType;
		setName(name);
	}

	/** Expressions refer to a cost by its name. */
	@Override
	public String getAssignedName() {
		return getName();
	}
}
