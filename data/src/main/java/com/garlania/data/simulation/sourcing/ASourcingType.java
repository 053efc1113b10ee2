package com.garlania.data.simulation.sourcing;

import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.model.IDC;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.ILocationSim;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.ToDoubleFunction;

import lombok.Getter;

/**
 * Keeps what {@link #init} gives to a sourcing policy and offers the criteria the policies rank
 * sources by (distance, cost, time, inventory).
 */
@Getter
public abstract class ASourcingType implements ISourcingType {

	private static final double EARTH_RADIUS_KM = 6371.0088;

	private transient List<ISourceSim<?>> sources = new ArrayList<>();
	private transient IDestinationSim<?> destination;
	private transient Product product;

	@Override
	@SuppressWarnings("rawtypes")
	public void init(List<? extends ISourceSim> sources, IDestinationSim<?> destination, Product product) {
		this.sources = new ArrayList<>();
		for (ISourceSim source : sources) {
			this.sources.add((ISourceSim<?>) source);
		}
		this.destination = destination;
		this.product = product;
	}

	/** All sources, in the order of the sourcing data. */
	@Override
	public List<ISourceSim<?>> getAvailableSources() {
		return sources;
	}

	@Override
	public boolean hasSourceReference() {
		return false;
	}

	/** The parameters name no source, so the policy stays as it is. */
	@Override
	public ISourcingType sourcesUpdated(Collection<? extends ISourceData> sources, double defaultValue) {
		return this;
	}

	/** @return the sources, lowest key first (stable for equal keys) */
	protected List<ISourceSim<?>> sortedBy(ToDoubleFunction<ISourceSim<?>> key) {
		List<ISourceSim<?>> sorted = new ArrayList<>(sources);
		sorted.sort(Comparator.comparingDouble(key));
		return sorted;
	}

	/** @return the first source by the key as a one-element list, empty without sources */
	protected List<ISourceSim<?>> bestBy(ToDoubleFunction<ISourceSim<?>> key) {
		List<ISourceSim<?>> sorted = sortedBy(key);
		return sorted.isEmpty() ? List.of() : List.of(sorted.get(0));
	}

	/** @return great-circle distance from the source to the destination in km */
	protected double distanceKm(ISourceSim<?> source) {
		ILocationSim from = source.getLocation();
		ILocationSim to = destination.getLocation();
		double lat1 = Math.toRadians(from.getLatitude());
		double lat2 = Math.toRadians(to.getLatitude());
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(to.getLongitude() - from.getLongitude());
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * EARTH_RADIUS_KM * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** @return the lowest cost of carrying one unit of the product on a path, infinity without path */
	protected double unitCost(ISourceSim<?> source) {
		double distanceMeters = distanceKm(source) * 1000;
		return paths(source).stream()
				.mapToDouble(p -> p.getData().calculateUnitFlowCost(product, source, destination, distanceMeters))
				.min().orElse(Double.POSITIVE_INFINITY);
	}

	/** @return the shortest expected travel time on a path in days, infinity without path */
	protected double travelDays(ISourceSim<?> source) {
		return paths(source).stream()
				.mapToDouble(p -> p.getData().calculateExpectedTravelTimeDays(ALX.getRouteProvider(), source.getData(), destination.getData()))
				.min().orElse(Double.POSITIVE_INFINITY);
	}

	/** @return the on-hand inventory of the product; sources without stock keeping have no limit */
	protected double inventory(ISourceSim<?> source) {
		return source instanceof IDC dc ? dc.getOnHandInventory(product) : Double.POSITIVE_INFINITY;
	}

	private List<ISourcePath> paths(ISourceSim<?> source) {
		return source.getLocation().getPaths(destination.getLocation(), false).stream()
				.filter(p -> !p.isBlocked())
				.toList();
	}
}
