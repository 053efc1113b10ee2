/*
 * Snapshots everything a sourcing entry refers to. initParameters calls one init per reference,
 * and each init replaces its snapshot; the source and destination inits also rebuild the list of
 * scenario facility groups that contain that facility. Only the snapshots and group lists are
 * fields, so Jackson writes those, and the two name getters are kept out of the JSON.
 */
package com.garlania.data.experiment.snapshot;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;

import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/**
 * Snapshot of the objects a sourcing entry (source, destination, product, vehicle type, path,
 * period) refers to, with the facility groups source and destination belonged to. Stored as JSON
 * with the entry, so results stay readable when the scenario changes.
 */
@Data
@NoArgsConstructor
public class SdsAdditionalParameters {

	private PersistableSnapshot source;

	private PersistableSnapshot destination;

	private PersistableSnapshot product;

	private PersistableSnapshot vehicleType;

	private PersistableSnapshot pathData;

	private PersistableSnapshot period;

	/** Facility groups of the scenario containing the source. */
	private List<NameIdSnapshot> sourceGroupItems = new ArrayList<>();

	/** Facility groups of the scenario containing the destination. */
	private List<NameIdSnapshot> destinationGroupItems = new ArrayList<>();

	/** Records all referenced objects and returns this. */
	public SdsAdditionalParameters initParameters(ISourceData source, IDestinationData destination, Product product,
			VehicleType vehicleType, PathData pathData, TimePeriod period) {
		// The order of these calls does not matter, since each reference is recorded
		// independently. A null reference yields a null snapshot, plus an empty group list for
		// source or destination.
		initSource(source);
		initDestination(destination);
		initProduct(product);
		initVehicleType(vehicleType);
		initPathData(pathData);
		initPeriod(period);
		return this;
	}

	public void initSource(ISourceData source) {
		this.source = PersistableSnapshot.of(source);
		// The group list is replaced, not extended, so calling initSource again keeps none of the
		// earlier source's groups.
		this.sourceGroupItems = groupsOf(source);
	}

	public void initDestination(IDestinationData destination) {
		this.destination = PersistableSnapshot.of(destination);
		this.destinationGroupItems = groupsOf(destination);
	}

	public void initProduct(Product product) {
		this.product = PersistableSnapshot.of(product);
	}

	public void initVehicleType(VehicleType vehicleType) {
		this.vehicleType = PersistableSnapshot.of(vehicleType);
	}

	public void initPathData(PathData pathData) {
		this.pathData = PersistableSnapshot.of(pathData);
	}

	public void initPeriod(TimePeriod period) {
		this.period = PersistableSnapshot.of(period);
	}

	/**
	 * JsonIgnore keeps this derived value out of the JSON, so it is not written as a separate
	 * property next to source.
	 */
	@JsonIgnore
	public String getSourceName() {
		return source == null ? null : source.getName();
	}

	@JsonIgnore
	public String getDestinationName() {
		return destination == null ? null : destination.getName();
	}

	/** Name and id of every facility group of the facility's scenario that holds the facility. */
	private static List<NameIdSnapshot> groupsOf(IFacilityData facility) {
		List<NameIdSnapshot> result = new ArrayList<>();
		// Returns an empty list rather than null when there is no facility or no scenario.
		if (facility == null || facility.getScenario() == null) {
			return result;
		}
		Scenario scenario = facility.getScenario();
		for (FacilityGroup group : scenario.getPersistables(true, FacilityGroup.class)) {
			// The reference check skips a group when the facility is that group itself, and
			// membership is tested against getFlatFacilities. A facility in groups A and B yields
			// two entries, in the order the scenario returns its groups.
			if (group != facility && group.getFlatFacilities().contains(facility)) {
				result.add(new NameIdSnapshot(group.getName(), group.getId()));
			}
		}
		return result;
	}
}
