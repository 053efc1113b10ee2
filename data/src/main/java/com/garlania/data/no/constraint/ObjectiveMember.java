/*
 * Entity that pairs a name with one owned linear expression, deleted with it; addToObjective
 * defaults to true, so a new member is part of the objective until it is switched off.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.no.ANOPersistable;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A named expression reported with the optimization result and, when addToObjective is set,
 * maximized as part of the objective.
 */
@Entity(name = "ObjectiveMember")
@Getter
@Setter
@NoArgsConstructor
public class ObjectiveMember extends ANOPersistable implements IExpressionHolder {

	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	private LinearExpression expression;

	private boolean addToObjective = true;

	public ObjectiveMember(Scenario scenario) {
		super(scenario);
	}
}
