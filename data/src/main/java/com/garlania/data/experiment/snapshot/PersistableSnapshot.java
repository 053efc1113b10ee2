/*
 * Records and restores scenario objects by reflection. of() reads the class name, id, name,
 * coordinates, straight flag and dates through interfaces or public getters. restore()
 * instantiates the recorded class and writes those values back through public setters. In both
 * directions, whatever a class lacks is skipped silently, so a snapshot ends up partial rather
 * than failing.
 */
package com.garlania.data.experiment.snapshot;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.simulation.path.PathData;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.lang.reflect.Method;
import java.time.LocalDate;

/**
 * What a result keeps of one scenario object (facility, product, vehicle type, path, period): its
 * class, id and name, and for facilities the coordinates, for paths whether they are straight, for
 * periods the dates. {@link #restore()} builds a detached stand-in object from it, so a result can
 * still show an object that was renamed or deleted since.
 */
@Data
@NoArgsConstructor
public class PersistableSnapshot {

	private String clsName;

	private Long id;

	private String name;

	private Double latitude;

	private Double longitude;

	private Boolean straight;

	private LocalDate startDate;

	private LocalDate endDate;

	/** Takes the snapshot of the given object; null gives null. */
	public static PersistableSnapshot of(Object object) {
		if (object == null) {
			return null;
		}
		PersistableSnapshot s = new PersistableSnapshot();
		// The runtime class is recorded, so restore() rebuilds the concrete subclass rather than
		// the declared type.
		s.clsName = object.getClass().getName();
		if (object instanceof IModelObject m) {
			s.id = m.getId();
		}
		if (object instanceof IPersistable p) {
			s.name = p.getName();
		} else {
			// Without a public getName, invokeGetter yields null and the name stays empty.
			s.name = (String) invokeGetter(object, "getName");
		}
		if (object instanceof IFacilityData f && f.getLocation() != null) {
			s.latitude = f.getLocation().getLatitude();
			s.longitude = f.getLocation().getLongitude();
		}
		if (object instanceof PathData p) {
			s.straight = p.isStraight();
		}
		// The pattern match treats a missing getter, a null date and a non-LocalDate return the
		// same way: the field stays null.
		if (invokeGetter(object, "getStartDate") instanceof LocalDate d) {
			s.startDate = d;
		}
		if (invokeGetter(object, "getEndDate") instanceof LocalDate d) {
			s.endDate = d;
		}
		return s;
	}

	/**
	 * A new, unmanaged object of the recorded class carrying the recorded id, name and details; null
	 * when the class is unknown or cannot be built.
	 */
	public Object restore() {
		if (clsName == null) {
			return null;
		}
		Object object;
		try {
			// Needs a no-argument constructor, and setAccessible lets a non-public one be used. An
			// unknown class, a missing constructor, a constructor that throws or a failed class
			// initialisation all end in null.
			Class<?> cls = Class.forName(clsName);
			var constructor = cls.getDeclaredConstructor();
			constructor.setAccessible(true);
			object = constructor.newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
		// Setters are looked up by exact parameter type, so a setter taking another type is not
		// found and the value is dropped.
		invokeSetter(object, "setId", Long.class, id);
		invokeSetter(object, "setName", String.class, name);
		// Location is restored only for FacilityData, although of() records coordinates for any
		// IFacilityData.
		if (object instanceof FacilityData<?> f && latitude != null && longitude != null) {
			f.setLocation(new Location(null, latitude, longitude));
		}
		if (object instanceof PathData p && straight != null) {
			p.setStraight(straight);
		}
		if (startDate != null) {
			invokeSetter(object, "setStartDate", LocalDate.class, startDate);
		}
		if (endDate != null) {
			invokeSetter(object, "setEndDate", LocalDate.class, endDate);
		}
		return object;
	}

	private static Object invokeGetter(Object object, String name) {
		try {
			// getMethod sees only public methods, inherited ones included. An exception thrown
			// inside the getter arrives as InvocationTargetException and also gives null.
			Method m = object.getClass().getMethod(name);
			return m.invoke(object);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static void invokeSetter(Object object, String name, Class<?> type, Object value) {
		try {
			Method m = object.getClass().getMethod(name, type);
			m.invoke(object, value);
		} catch (ReflectiveOperationException e) {
			// the class has no such property; the stand-in goes without it
		}
	}
}
