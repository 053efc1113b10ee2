package com.garlania.service.business.command;

import com.garlania.data.no.constraint.LinearExpression;

import jakarta.persistence.EntityManager;
import jakarta.validation.constraints.NotNull;

import java.util.Objects;

/**
 * Needed to track the creation of LinearExpression in a history of actions with "undo"/"redo" support.
 * @see EntityManager#merge(Object)
 */
public class AddLinearExpressionCommand extends AbstractCommand {
	@NotNull
	protected final EntityManager entityManager;

	protected final LinearExpression linearExpression;
	protected long linearExpressionId;

	/**
	 * Creates command to add a linear expression.
	 * 
	 * @param entityManager         to be used by command
	 * @param linearExpression      linear expression to be added
	 */
	public AddLinearExpressionCommand(EntityManager entityManager, LinearExpression linearExpression) {
		this.entityManager = Objects.requireNonNull(entityManager);
		this.linearExpression = linearExpression;
		this.commandUUID = "";
	}

	@Override
	public void init() {
	}

	@Override
	public void execute() {
		// The id is 0 until the first merge. Merge runs only when no entity has the stored id, so
		// redo after undo merges again and records the new id.
		if (this.entityManager.find(LinearExpression.class, this.linearExpressionId) == null) {
			this.linearExpressionId = this.entityManager.merge(this.linearExpression).getId();
		}
	}

	@Override
	public void undo() {
		// Undo does nothing if the entity was already removed or never saved.
		LinearExpression entityToRemove = this.entityManager.find(LinearExpression.class, this.linearExpressionId);

		if (entityToRemove != null) {
			this.entityManager.remove(entityToRemove);
		}
	}

	@Override
	public void processChanges() {
		this.unmergeable.add(this.linearExpression);
	}
}
