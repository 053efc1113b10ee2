/*
 * Moves a location to new coordinates and back. init reads the current latitude and longitude from
 * the object given at construction. execute and undo instead reload the location from its
 * repository by the stored id, set the coordinates, save it, and flag the map connections cache
 * for clearing. processChanges puts the object on the merge list when it is persistable, and on
 * the unmergeable list otherwise.
 */
package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.location.Location;
import com.garlania.service.repository.persistable.PersistableRepositoryProvider;

import java.util.Optional;

public class LocationChangeCommand<T extends IModelObject> extends AbstractCommand{
	
	protected final PersistableRepositoryProvider persistableRepositoryProvider;
	protected final T object;
	protected final double newLatitude;
	protected final double newLongitude;
	
	protected double oldLatitude;
	protected double oldLongitude;

	/**
	 * This id is taken at construction so that saveData edits the copy loaded from the repository,
	 * not the held object.
	 */
	private final long persistableId;
	
	public LocationChangeCommand(String commandUUID, PersistableRepositoryProvider persistableRepositoryProvider, Location facilityData, double latitude, double longitude) {
		this.persistableRepositoryProvider = persistableRepositoryProvider;
		this.commandUUID = commandUUID;
		// This is an unchecked cast, but the object is always the Location passed in, which is
		// what init relies on when it casts back.
		this.object = (T) facilityData;
		this.newLatitude = latitude;
		this.newLongitude = longitude;
		this.persistableId = facilityData.getId();
	}

	@Override
	public void init() {
		this.oldLatitude = ((Location)object).getLatitude();
		this.oldLongitude = ((Location)object).getLongitude();
	}

	@Override
	public void execute() {
		saveData(newLatitude, newLongitude);
	}
	
	@Override
	public void undo() {
		saveData(oldLatitude, oldLongitude);
	}
	
	@Override
	public void processChanges() {
	    if(object instanceof IPersistable) {
		toMerge.add(object);
	    } else {
		unmergeable.add(object);
	    }
	}
	
	private void saveData(double latitude, double longitude) {
		//we do not want to change the object without updating in DB. So they have to be in sync
		Optional<Location> optionalLocation = persistableRepositoryProvider.getRepository(Location.class).findById(persistableId);
		// When no location is found for the id, nothing is saved and the cache flag is left
		// unchanged.
		if(optionalLocation.isPresent()) {
			Location location = optionalLocation.get();
			location.setLatitude(latitude);
			location.setLongitude(longitude);
			persistableRepositoryProvider.getRepository(Location.class).save(location);
			setClearMapConnectionsCache();
		}
	}
	
	public T getObject() {
		return object;
	}

}
