/*
 * Changes one named property of a model object and back. init reads the current value through
 * PropertyUtil into oldValue. execute then sets newValue and undo sets oldValue, each followed by
 * saveData. Subclasses can override init to read the old value differently and setValue to write
 * it differently. processChanges puts persistable objects on the merge list and all others on the
 * unmergeable list.
 */
package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;

import jakarta.persistence.EntityManager;

public class PropertyChangeCommand<T extends IModelObject, V> extends AbstractCommand {

	protected final EntityManager entityManager;
	protected final T object;
	protected final String propertyName;
	protected final V newValue;
	protected V oldValue;
	
	public PropertyChangeCommand(EntityManager entityManager, T object, String propertyName, V newValue) {
		this.entityManager = entityManager;
		this.object = object;
		this.propertyName = propertyName;
		this.newValue = newValue;
	}

	public PropertyChangeCommand(String commandUUID, EntityManager entityManager, T object, String propertyName, V newValue) {
		this(entityManager, object, propertyName, newValue);
		this.commandUUID = commandUUID;
	}

	@Override
	public void init() {
		this.oldValue = (V) PropertyUtil.getPropertyValue(this.object, propertyName);
	}

	@Override
	public void undo() {
        setValue(newValue, oldValue);
		saveData();
	}

	@Override
	public void execute() {
        // setValue receives both values so that overrides, such as ones that fire events, can
        // report the transition.
        setValue(oldValue, newValue);
		saveData();
	}

	protected void setValue(V valueOld, V valueNew) {
        PropertyUtil.setPropertyValue(this.object, propertyName, valueNew);
    }

	private void saveData() {
		// An object without an id is neither merged nor checked for map cache invalidation.
		if(this.object.getId() == null) {
			return;
		}
		if(entityManager.find(this.object.getClass(), this.object.getId()) != null) {
			// The object is merged only when its row exists and the object is not managed. An
			// "icon" change is merged even when the object is managed.
			if (!entityManager.contains(this.object) || this.propertyName.equals("icon")) {
				entityManager.merge(this.object);
			}
		}
		invalidateConnectionsCache();
	}
	
	@Override
	public void processChanges() {
	    if(object instanceof IPersistable) {
		toMerge.add(object);
	    } else {
		unmergeable.add(object);
	    }
	}
	
	public T getObject() {
		return this.object;
	}
	
	public Object getNewValue() {
		return this.newValue;
	}
	
	public Object getOldValue() {
		return this.oldValue;
	}
	
	public String getPropertyName() {
		return this.propertyName;
	}
	
	/**
	 * The message template gets object, property, new value and old value, in that order.
	 */
	@Override
	public String toString(){
		return String.format(Messages.PropertyChangeCommand_toString, object, propertyName, newValue, oldValue);
	}
	
	private void invalidateConnectionsCache() {
		if(isMapAffected(object)) {
			setClearMapConnectionsCache();
		}
	}
}
