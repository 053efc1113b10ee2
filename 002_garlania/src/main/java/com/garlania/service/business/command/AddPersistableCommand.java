package com.garlania.service.business.command;

import com.garlania.data.IPersistable;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * 
 * Commands for Adding a Persistable with its automatic reverse command.
 * @see PersistableManager#addPersistable(Scenario, IPersistable, LocalizedMessages)
 *
 * @param <T> type of persistable
 */
public class AddPersistableCommand<T extends IPersistable> extends AbstractCommand {


	/**
	 * Persistable manager
	 */
	protected PersistableManager persistableManager;

	/**
	 * Scenario manager
	 */
	protected ScenarioManager scenarioManager;

	/**
	 *  localized message
	 */
	private final LocalizedMessages localizedMessages;

	/**
	 * Entity persistable
	 */
	protected T persistable;

	/**
	 * Scenario id
	 */
	protected long scenarioId;

	/**
	 * Scenario loaded in {@link #init()}
	 */
	protected Scenario scenario;

	/**
	 * Entity Id
	 */
	private long persistableId;

	/**
	 * flag for replace mapObjects on add mode
	 */
	@Getter
	@Setter
	private boolean isMapObjectsReplace = false;


	/**
	 * Creates command with the given arguments.
	 * Doesn't init transient properties automatically.
	 * For init them call method {@link #init()}
	 * @param scenario the scenario of the Entity
	 * @param persistable the Entity
	 * @param localizedMessages the localizedMessages service
	 */
	public AddPersistableCommand(Scenario scenario, T persistable, LocalizedMessages localizedMessages) {
		// Only the scenario id is kept. This constructor leaves persistableManager and
		// scenarioManager unset, but execute and undo use both, so they must be assigned before
		// running.
		this.scenarioId = scenario.getId();

		this.persistable = persistable;
		this.localizedMessages = localizedMessages;
	}

	public AddPersistableCommand(
			String commandUUID, Scenario scenario, T persistable,
			PersistableManager persistableManager,
			ScenarioManager scenarioManager,
			LocalizedMessages localizedMessages
	) {
		this.commandUUID = commandUUID;
		this.scenarioId = scenario.getId();

		this.persistable = persistable;
		this.persistableManager = persistableManager;
		this.scenarioManager = scenarioManager;

		this.localizedMessages = localizedMessages;
	}

	/**
	 * Method to execute command.
	 * Loads the scenario and adds the persistable to it.
	 *
	 * {@inheritDoc}
	 */
	@Override
	public void execute() {
		// The scenario is reloaded by id on every run instead of using the field filled by init.
		Scenario sc = this.scenarioManager.getScenario(this.scenarioId);
		// The id is kept for undo's lookup. Redo adds the same persistable object again and
		// overwrites the id.
		this.persistableId = this.add(sc, this.persistable);
		// Need to clear map connections if an object that needs to recalculate a map has been added
		invalidateConnectionsCache();
	}

	/**
	 * Removes the previously added persistable from the scenario.
	 */
	@Override
	public void undo() {
		Scenario sc = this.scenarioManager.getScenario(this.scenarioId);
		List<IPersistable> toRemove = new ArrayList<>();

		// The entity is looked up by the persistable's runtime class and the stored id. If it is
		// not found, nothing is removed and the cache flag stays unset.
		IPersistable toDelete = this.persistableManager.getPersistableByID(sc, this.persistable.getClass(), this.persistableId);
		if (toDelete != null) {
			invalidateConnectionsCache();
			toRemove.add(toDelete);
		}
		// The list is cast unchecked to Collection<T>. Only entities returned by the lookup are in
		// it.
		this.remove(sc, (Collection<T>) toRemove);
	}

	/**
	 * Need to clear map connections if an object that needs to be redrawn has changed or objects that affect map logic
	 */
	private void invalidateConnectionsCache() {
		if (this.isMapAffected(this.persistable)) {
			this.setClearMapConnectionsCache();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void init() {
		// Without a scenarioManager, scenario stays null, and toString then formats null for it.
		if(this.scenarioManager != null) {
			this.scenario = this.scenarioManager.getScenario(this.scenarioId);
		}
	}

	@Override
	public void processChanges() {
		toPersist.add(this.persistable);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		return String.format(Messages.AddPersistableCommand_toStringValue, this.persistable, this.scenario);
	}

	/**
	 * Adds a persistable to a scenario, returns ID of just added entity
	 * @param scenario scenario to add entity to
	 * @param persistable entity persistable
	 * @return id of entity
	 */
	private long add(Scenario scenario, T persistable) {
		Long ormGeneratedPersistableId = null;

		// Replace mode, set through the Lombok setter, switches to the manager's replace variant
		// of adding.
		if (this.isMapObjectsReplace) {
			this.persistableManager.addPersistableForReplace(scenario, persistable, this.localizedMessages);
		} else {
			this.persistableManager.addPersistable(scenario, persistable, this.localizedMessages);
		}
		// The id is read back from the persistable after the manager has added it.
		ormGeneratedPersistableId = persistable.getId();

		return ormGeneratedPersistableId;
	}

	/**
	 * Removes several persistables
	 * @param scenario scenario the persistables belong to
	 * @param persistables collection of persistables to remove
	 */
	private void remove(Scenario scenario, Collection<T> persistables) {
		// An empty collection skips the manager call entirely.
		if(!persistables.isEmpty()) {
			this.persistableManager.removePersistables(scenario, persistables, true, localizedMessages);
		}
	}

	/**
	 * getter for persistable
	 * @return persistable
	 */
	public T getPersistable() {
		return this.persistable;
	}
}
