/*
 * Deprecated undoable command that records a property change on a scenario as a Modification.
 * execute re-reads any existing modification for the same entity and property and replaces it with
 * a new one whose subclass is chosen from the new value. It then fires MODIFICATION_CHANGED or
 * MODIFICATION_ADDED through the workspace. undo removes the new modification, restores the old
 * one and fires the matching event. processChanges adds nothing to the persistence lists.
 */
package com.garlania.service.business.command;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.demand.HistoricDemand;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.modification.BomComponentsModification;
import com.garlania.data.scenario.modification.BooleanModification;
import com.garlania.data.scenario.modification.DemandEntriesModification;
import com.garlania.data.scenario.modification.DoubleModification;
import com.garlania.data.scenario.modification.LinkModification;
import com.garlania.data.scenario.modification.ListModification;
import com.garlania.data.scenario.modification.Modification;
import com.garlania.data.scenario.modification.SimpleModification;
import com.garlania.data.scenario.modification.StringModification;
import com.garlania.data.scenario.modification.TypeModification;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * @deprecated (scenario modifications are deprecated, therefore the corresponding as well)
 *
 */
@Deprecated
public class AddModificationCommand extends AbstractCommand {
	private final Scenario scenario;
	private final IPersistable persistable;
	private final String propertyName;
	private final Object newValue;
	
	/**
	 * Modification that existed before execute; null when the property had none.
	 */
	private Modification<?> oldModification;
	private Modification<?> newModification;

	/**
	 * Creates command to set scenario modification.
	 * 
	 * @param scenario                  to modify
	 * @param persistable               changed business entity
	 * @param propertyName              changed property name
	 * @param newValue                  new property value
	 */
	public AddModificationCommand(Scenario scenario, IPersistable persistable, String propertyName, Object newValue) {
		this.scenario = scenario;
		this.persistable = persistable;
		this.propertyName = propertyName;
		this.newValue = newValue;
	}

	@Override
	public void init() {
		this.oldModification = this.scenario.getModification(this.persistable, this.propertyName, false);
	}
	
	@Override
	public void execute() {
		// init runs again on every execute, so a redo picks up whatever modification is present at
		// that moment.
		this.init();
		
		if(this.oldModification != null) {
			scenario.removeModification(this.oldModification);
		}

		// Branch order decides the subclass. A null value becomes a SimpleModification with a null
		// payload, and a Double 2.5 becomes a DoubleModification. A list set on a HistoricDemand
		// becomes a DemandEntriesModification before the generic List branch is reached.
		if (this.newValue == null) {
			this.newModification = new SimpleModification(this.persistable, this.propertyName, (Serializable)this.newValue);
		} else if (this.newValue instanceof CustomType) {
			this.newModification = new TypeModification((CustomType)this.newValue);
		} else if (this.newValue.getClass() == double.class || this.newValue.getClass() == Double.class) {
			this.newModification = new DoubleModification(this.persistable, this.propertyName, (Double)this.newValue);
		} else if (this.newValue.getClass() == boolean.class || this.newValue.getClass() == Boolean.class) {
			this.newModification = new BooleanModification(this.persistable, this.propertyName, (Boolean)this.newValue);
		} else if (this.newValue.getClass() == String.class) {
			this.newModification = new StringModification(this.persistable, this.propertyName, (String)this.newValue);
		} else if (this.newValue instanceof IPersistable) {
			this.newModification = new LinkModification(this.persistable, this.propertyName, (IPersistable) this.newValue);
		} else if (this.persistable instanceof HistoricDemand) {
			// Any non-persistable value on a HistoricDemand is cast to List, so it must be a list
			// or the cast throws.
			this.newModification = new DemandEntriesModification(this.persistable, this.propertyName, (List) this.newValue);
		} else if (this.persistable instanceof BOM && this.propertyName.equals("componentsMap")) {
			this.newModification = new BomComponentsModification(this.persistable, this.propertyName, (Map)this.newValue);
		} else if (this.newValue instanceof List) {
			this.newModification = new ListModification(this.persistable, this.propertyName, (List)this.newValue);
		} else {
			// Remaining values must be Serializable, or the cast throws ClassCastException.
			this.newModification = new SimpleModification(this.persistable, this.propertyName, (Serializable)this.newValue);
		}
		scenario.addModification(this.newModification);

		if(this.oldModification != null) {
			fire(scenario, "MODIFICATION_CHANGED", this.oldModification, newModification);
		} else {
			fire(scenario, "MODIFICATION_ADDED", null, newModification);
		}
	}

	@Override
	public void undo() {
		// The new modification is removed before the old one is re-added, so the scenario ends
		// with the same modification it had before execute.
		scenario.removeModification(this.newModification);
		if(this.oldModification != null) {
			scenario.addModification(this.oldModification);
		}
		if (this.oldModification != null) { // when the old Modification is remains, it is necessary to fire MODIFICATION_CHANGED
			fire(scenario, "MODIFICATION_CHANGED", this.newModification, oldModification);
		} else {
			fire(scenario, "MODIFICATION_REMOVED", this.newModification, null);
		}
	}

	@Override
	public void processChanges() {
	}
	
	@Override
	public String toString() {
		return String.format(Messages.AddModificationCommand_toStringValue, this.scenario, this.persistable, this.propertyName, this.newValue);
	}

}
