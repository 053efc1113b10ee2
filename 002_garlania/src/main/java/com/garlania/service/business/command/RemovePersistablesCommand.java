/*
 * Removes a set of persistables from a scenario through the persistable manager and adds them back
 * on undo. Only objects whose isRemovable returned true at construction are kept, and every later
 * call uses that filtered list. Each direction looks the scenario up by id, then flags the map
 * connections cache if any kept object affects the map. Both do nothing when no scenario manager
 * is set.
 */
package com.garlania.service.business.command;

import com.garlania.data.IPersistable;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Collection;
import java.util.stream.Collectors;

public class RemovePersistablesCommand<T extends IPersistable> extends AbstractCommand {

	protected PersistableManager persistableManager;
	protected ScenarioManager scenarioManager;
	private final Collection<T> persistables;
	protected long scenarioId;

	private final LocalizedMessages localizedMessages;

	public RemovePersistablesCommand(String commandUUID, long scenarioId, Collection<T> persistables, PersistableManager persistableManager, ScenarioManager scenarioManager, LocalizedMessages localizedMessages) {
		this.localizedMessages = localizedMessages;
		this.commandUUID = commandUUID;
		this.scenarioId = scenarioId;
		// The filter runs only once, here, so an object that becomes removable later is never
		// included.
		this.persistables = persistables.stream().filter(IPersistable::isRemovable).collect(Collectors.toList());
		this.persistableManager = persistableManager;
		this.scenarioManager = scenarioManager;
	}

	@Override
	public void init() {
	}

	@Override
	public void execute() {
		if(scenarioManager != null) {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			persistableManager.removePersistables(scenario, this.persistables, true, localizedMessages);
			invalidateConnectionsCache();
		}
	}
	
	@Override
	public void undo() {
		if(scenarioManager != null) {
			Scenario scenario = scenarioManager.getScenario(scenarioId);
			// Undo passes the same scenario and the same filtered list that execute removed.
			persistableManager.addPersistables(scenario, this.persistables, false, true, localizedMessages);
			invalidateConnectionsCache();
		}
	}

	@Override
	public void processChanges() {
	}
	
	@Override
	public String toString() {
		// The names are joined with ", " and passed as the single argument of the localized
		// message.
		String persistableString = persistables.stream().map(IPersistable::getName).collect(Collectors.joining(", "));
		return localizedMessages.getMessage(Messages.RemovePersistablesCommand_toString, new Object[] {persistableString});
	}

	public void invalidateConnectionsCache() {
		// The loop stops at the first affected object, because one such object is enough to set
		// the flag.
		for(IPersistable persistable : persistables) {
			if(isMapAffected(persistable)) {
				setClearMapConnectionsCache();
				break;
			}
		}
	}
}
