package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRule;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.service.business.ALXWorkspace;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract command class, implements some common fields shared by all commands
 * and the flags that control sending of changeModel.
 */

public abstract class AbstractCommand implements ICommand  {
	/**
	 * Change models build up over the command's life. Nothing here ever removes them.
	 */
	private final List<ChangeModel> changeModel = new ArrayList<>();

	/**
	 * These lists start with capacity 1 and grow as needed. Subclasses fill them in
	 * processChanges, and the getters below return the live lists, not copies.
	 */
	protected final List<IModelObject> toPersist = new ArrayList<>(1);
	protected final List<IModelObject> toRemove = new ArrayList<>(1);
	protected final List<IModelObject> toMerge = new ArrayList<>(1);
	protected final List<IModelObject> unmergeable = new ArrayList<>(1);
	protected String commandUUID;
	
	/**
	 * A flag that mean, that after executing this command, cached map connections are invalid and should be cleared from cache.
	 */
	protected boolean clearMapConnectionsCache;

	/**
	 * Flag if after execution need notify the users, that scenario was saved.
	 */

	private boolean needNotifyScenarioChanged = false;
	
	/**
	 * If this flag is true, the change model is sent once while the command is executed.
	 */
	private boolean needToSendChangeModelAnyway = false;

	@Override
	public void init() {
	}

	@Override
	public void redo() {
		// Redo simply runs execute again, so every subclass's execute must also work when called
		// after undo.
		execute();
	}

	/**
	 * fires a PropertyChangeEvent to the firing of the specified property name with null old and new values
	 * @see ALXWorkspace#firePropertyChange(Object, String, Object, Object)
	 * 
	 * @param source
	 * @param propertyName
	 */
	@Deprecated(forRemoval = true)
	protected void fire(Object source, String propertyName) {
		// Forwards null as both the old and the new value.
		fire(source, propertyName, null, null);
	}

	/**
	 * fires a PropertyChangeEvent to the firing of the specified property name with the specified old and new values
	 * @see ALXWorkspace#firePropertyChange(Object, String, Object, Object)
	 * 
	 * @param source
	 * @param propertyName
	 * @param oldValue
	 * @param newValue
	 */
	@Deprecated(forRemoval = true)
	protected void fire(Object source, String propertyName, Object oldValue,
						Object newValue) {
		ALXWorkspace.getInstance().firePropertyChange(source, propertyName, oldValue, newValue);
	}

	@Override
	public List<IModelObject> getToPersist() {
		return toPersist;
	}

	@Override
	public List<IModelObject> getToRemove() {
		return toRemove;
	}

	@Override
	public List<IModelObject> getToMerge() {
		return toMerge;
	}

	@Override
	public List<IModelObject> getToUnmerge() {
		return unmergeable;
	}

	public void addChangeModel(ChangeModel changeModel) {
		this.changeModel.add(changeModel);
	}

	/**
	 * The operation argument is ignored. Every call returns the same live list, so changes made
	 * through it are seen by later callers.
	 */
	public List<ChangeModel> getChangeModel(CommandOperation commandOperation) {
		return changeModel;
	}

	@Override
	public boolean needClearMapConnectionsCache() {
		return clearMapConnectionsCache;
	}

	/**
	 * Invalidate cache of map connections.
	 */
	public void setClearMapConnectionsCache() {
		this.clearMapConnectionsCache = true;
	}

	/**
	 * 
	 * @param object
	 * @return true, if after execution of a command the object object will be changed in a map.
	 */
	@Override
	public boolean isMapAffected(Object object) {
		// instanceof also matches subclasses of these types. A null object yields false.
		return object instanceof Location
				||
				object instanceof InventoryPolicy
				||
				object instanceof SourcingData
				||
				object instanceof ShippingPolicy
				||
				object instanceof LinearFlowConstraint
				||
				object instanceof LinearSiteConstraint
				||
				object instanceof PathData
				||
				object instanceof AFacilityGroup
				||
				object instanceof FacilityData
				||
				object instanceof SourcingDataGFA
				||
				object instanceof VehicleType
				||
				object instanceof MeasurementUnitsConversionRule
				||
				object instanceof DemandData
				;
	}

	/**
	 * @return if after execution need notify the users, that scenario was saved.
	 */
	@Override
	public boolean needNotifyScenarioChanged() {
		return this.needNotifyScenarioChanged;
	}

	/**
	 * Needs to notify the users, that scenario was saved.
	 */
	public void setNeedNotifyScenarioChanged() { this.needNotifyScenarioChanged = true;	}

	@Override
	public boolean needToSendChangeModelOnceWhileExecution() {
		// The flag is one-shot. The first call after the setter returns true and clears the flag,
		// and later calls return false until the setter is called again.
		if (needToSendChangeModelAnyway) {
			needToSendChangeModelAnyway = false;
			return true;
		}
		// The flag is false here, so this always returns false.
		return needToSendChangeModelAnyway;
	}

	public void setNeedToSendChangeModelOnceWhileExecution() {
		needToSendChangeModelAnyway = true;
	}

}
