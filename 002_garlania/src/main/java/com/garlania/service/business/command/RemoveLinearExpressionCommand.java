/*
 * Deletes one linear expression through the entity manager and persists it again on undo. JPA
 * remove needs a managed entity, so execute first merges a detached instance. It keeps the managed
 * copy that merge returns, so undo works on that instance.
 */
package com.garlania.service.business.command;

import com.garlania.data.no.constraint.LinearExpression;

import jakarta.persistence.EntityManager;
import jakarta.validation.constraints.NotNull;

public class RemoveLinearExpressionCommand extends AbstractCommand {
	
	@NotNull
	protected final EntityManager entityManager;
	protected LinearExpression linearExpression;

	public RemoveLinearExpressionCommand(@NotNull EntityManager entityManager, @NotNull LinearExpression linearExpression) {
		this.entityManager = entityManager;
		this.linearExpression = linearExpression;
		this.commandUUID = "";
	}

	@Override
	public void init() {
	}

	@Override
	public void execute() {
		if(!entityManager.contains(linearExpression)) {
			this.linearExpression = entityManager.merge(linearExpression);
		}
		entityManager.remove(this.linearExpression);
	}

	@Override
	public void undo() {
		// Undo merges before persisting and stores the result, so the field holds the instance
		// that merge returned most recently.
		this.linearExpression = entityManager.merge(linearExpression);
		entityManager.persist(this.linearExpression);
	}

}
