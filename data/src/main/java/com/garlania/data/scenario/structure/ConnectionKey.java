/*
 * Immutable value describing one flow behind a connection. Lombok generates the constructor, the
 * getters, equality over every field and toString, so keys work as set members.
 */
package com.garlania.data.scenario.structure;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.TimePeriod;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * What a connection of the network view carries: a product from a source to a destination in a
 * period (by a vehicle type, if any), with flags describing the flow for filtering and display.
 */
@Getter
@AllArgsConstructor
@EqualsAndHashCode
@ToString
public class ConnectionKey {

	/**
	 * Lombok's all-args constructor takes the fields in declaration order, so moving a field,
	 * especially among the six booleans, silently changes which argument sets which flag.
	 */
	private final IFacilityData source;

	private final IFacilityData destination;

	private final Product product;

	/**
	 * May be null for a flow without a vehicle type; null takes part in equality like any other
	 * value.
	 */
	private final VehicleType vehicleType;

	/**
	 * Equality covers every field, the flags below included, so keys that differ only in one flag
	 * remain separate entries.
	 */
	private final TimePeriod period;

	/** a path (or route) exists for the flow */
	private final boolean path;

	/** the source holds inventory of the product */
	private final boolean inventoryAtSource;

	/** the destination has demand for the product */
	private final boolean demandAtDestination;

	/** the source is the best one for the destination */
	private final boolean bestSource;

	/** a shipping policy exists for the flow */
	private final boolean shippingPolicy;

	/** the flow is pushed by the source */
	private final boolean push;
}
