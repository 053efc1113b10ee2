/*
 * Chooses, from a reflected field's declared type, which ParameterEntity subclass will store that
 * field's values, with ParameterSerializableEntity as the fallback. The order of the checks
 * decides the result: exact matches for simple value types come first, then assignability checks,
 * so subclasses of the listed types get their base type's entity. copyOf makes an empty entity of
 * an existing entity's class through its no-argument constructor.
 */
package com.garlania.data.custom_type;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.LocalDateTime;
import java.util.List;

import com.garlania.data.basic.demand.DemandEntry;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.VehicleNumber;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;

/**
 * Chooses the {@link ParameterEntity} subclass that stores values of a parameter field.
 */
final class ParameterEntities {

	private ParameterEntities() {
	}

	/**
	 * String, the numeric and boolean types and LocalDateTime must match exactly, while the later
	 * types also match their subclasses, such as any DistributionValueGenerator.
	 */
	static ParameterEntity<?> newEntityFor(Field field) {
		Class<?> type = field.getType();
		if (type == String.class) {
			return new ParameterStringEntity();
		} else if (type == double.class || type == Double.class) {
			return new ParameterDoubleEntity();
		} else if (type == int.class || type == Integer.class) {
			return new ParameterIntegerEntity();
		} else if (type == boolean.class || type == Boolean.class) {
			return new ParameterBooleanEntity();
		} else if (type == LocalDateTime.class) {
			return new ParameterDateTimeEntity();
		} else if (DistributionValueGenerator.class.isAssignableFrom(type)) {
			return new ParameterValueGeneratorEntity();
		} else if (List.class.isAssignableFrom(type)) {
			Class<?> item = listItemType(field);
			if (item == SiteNumberEntry.class) {
				return new ParameterSiteNumberEntries();
			} else if (item == VehicleNumber.class) {
				return new ParameterVehicleNumberEntries();
			} else if (item == Schedule.class) {
				return new ParameterShipmentScheduleEntries();
			} else if (item == DemandEntry.class) {
				return new ParameterDemandEntries();
			}
		} else if (AFacilityData.class.isAssignableFrom(type) || IFacilityData.class.isAssignableFrom(type)) {
			return new ParameterFacilityEntity();
		} else if (AProduct.class.isAssignableFrom(type)) {
			return new ParameterProductEntity();
		} else if (VehicleType.class.isAssignableFrom(type)) {
			return new ParameterVehicleTypeEntity();
		} else if (PathData.class.isAssignableFrom(type)) {
			return new ParameterPathEntity();
		} else if (MeasurementUnit.class.isAssignableFrom(type)) {
			return new ParameterUnitEntity();
		} else if (ExternalTableData.class.isAssignableFrom(type)) {
			return new ParameterExternalTableEntity();
		}
		// Every type not matched above, and every unmatched List, is stored by this entity.
		return new ParameterSerializableEntity();
	}

	private static Class<?> listItemType(Field field) {
		Type generic = field.getGenericType();
		// Takes the first type argument only when it is a plain class; a raw List, a wildcard or a
		// type variable gives Object.class, which matches no list case.
		if (generic instanceof ParameterizedType p && p.getActualTypeArguments()[0] instanceof Class<?> c) {
			return c;
		}
		return Object.class;
	}

	/** A new, empty entity of the same class as p. */
	static ParameterEntity<?> copyOf(ParameterEntity<?> p) {
		// The subclass must have a no-argument constructor reflection can call; any reflective
		// failure comes back wrapped in IllegalStateException.
		try {
			return p.getClass().getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
