/*
 * Stores one flow with its snapshot and gets its referenced objects in two ways. Objects passed to
 * the main constructor count as resolved and are snapshotted at once. Entries made from a snapshot
 * only, or loaded from the database, look their objects up lazily on the first object getter,
 * searching the scenario by class and id. The wrapper getters instead rebuild objects from the
 * snapshot and cache them until init is called. initBeforePersist must run before saving so that
 * the snapshot matches the current objects.
 */
package com.garlania.data.experiment.no;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.snapshot.PersistableSnapshot;
import com.garlania.data.experiment.snapshot.SdsAdditionalParameters;
import com.garlania.data.experiment.snapshot.SdsAdditionalParametersConverter;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.path.PathData;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.function.Supplier;

/**
 * One flow of a result: an amount of a product shipped from a source to a destination in a period,
 * optionally by a vehicle type along a path.
 * <p>
 * Only the amount, the flags and a snapshot of the referenced objects ({@link #getAdditionalInfo()})
 * are stored. The objects themselves ({@link #getSource()} ...) are those given at creation, or are
 * looked up by id in the scenario after loading; the "wrappers" ({@link #getSourceWrapper()} ...) are
 * stand-ins built from the snapshot, so a result can be shown even when its objects were renamed or
 * deleted.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor(access = AccessLevel.PROTECTED)
public class SourceDestinationSourcing {

	@Id
	@GeneratedValue
	private Long id;

	/**
	 * The scenario that resolve searches; without it nothing is looked up, and the object getters
	 * return only objects given at creation.
	 */
	@ManyToOne
	private Scenario scenario;

	private double sourcingAmount;

	private boolean bestSource;

	private boolean shippingPolicyExists;

	private boolean push;

	private boolean demandAtDest;

	/**
	 * The only stored description of the referenced objects; the transient fields below are filled
	 * from it.
	 */
	@Convert(converter = SdsAdditionalParametersConverter.class)
	@Column(columnDefinition = "text")
	private SdsAdditionalParameters additionalInfo;

	/**
	 * The Lombok setters remain, but on an entry not yet resolved, a value set through them is
	 * overwritten by the lookup on the next getter call.
	 */
	@Transient
	@Getter(AccessLevel.NONE)
	private ISourceData source;

	@Transient
	@Getter(AccessLevel.NONE)
	private IDestinationData destination;

	@Transient
	@Getter(AccessLevel.NONE)
	private Product product;

	@Transient
	@Getter(AccessLevel.NONE)
	private VehicleType vehicleType;

	@Transient
	@Getter(AccessLevel.NONE)
	private PathData pathData;

	@Transient
	@Getter(AccessLevel.NONE)
	private TimePeriod period;

	/** Whether the objects were given or already looked up in the scenario. */
	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private boolean resolved;

	/**
	 * Cache of the objects rebuilt from additionalInfo: created on the first wrapper call and
	 * cleared by init.
	 */
	@Transient
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private Wrappers wrappers;

	public SourceDestinationSourcing(ISourceData source, IDestinationData destination, double sourcingAmount,
			Product product, VehicleType vehicleType, PathData pathData, TimePeriod period, Scenario scenario) {
		this.source = source;
		this.destination = destination;
		this.sourcingAmount = sourcingAmount;
		this.product = product;
		this.vehicleType = vehicleType;
		this.pathData = pathData;
		this.period = period;
		this.scenario = scenario;
		// With resolved set, the getters return these objects and never search the scenario.
		this.resolved = true;
		this.additionalInfo = new SdsAdditionalParameters().initParameters(source, destination, product, vehicleType,
				pathData, period);
	}

	public SourceDestinationSourcing(ISourceData source, IDestinationData destination, double sourcingAmount,
			Product product, TimePeriod period, Scenario scenario) {
		this(source, destination, sourcingAmount, product, null, null, period, scenario);
	}

	/** An entry of the given scenario described by a snapshot; its objects are looked up by id. */
	public SourceDestinationSourcing(Scenario scenario, double sourcingAmount, SdsAdditionalParameters additionalInfo) {
		// resolved stays false, so the first object getter looks the snapshot's objects up in this
		// scenario.
		this.scenario = scenario;
		this.sourcingAmount = sourcingAmount;
		this.additionalInfo = additionalInfo;
	}

	/**
	 * An entry described only by a snapshot of the given objects (e.g. objects of a working copy of
	 * the scenario); the scenario's own objects are looked up by id when needed.
	 */
	public static SourceDestinationSourcing fromWrappers(Scenario scenario, TimePeriod period, ISourceData source,
			IDestinationData destination, Product product, PathData pathData, VehicleType vehicleType,
			double sourcingAmount) {
		// The given objects are only snapshotted, not kept, so the object getters return the
		// scenario's matching objects rather than these.
		return new SourceDestinationSourcing(scenario, sourcingAmount, new SdsAdditionalParameters()
				.initParameters(source, destination, product, vehicleType, pathData, period));
	}

	/** Forgets the stand-ins, so they are built again from the (changed) snapshot. */
	public void init() {
		wrappers = null;
	}

	/** Records the current state of the referenced objects in the snapshot before storing. */
	public void initBeforePersist() {
		// An entry without a snapshot gets an empty one here, so the calls below have something to
		// fill.
		if (additionalInfo == null) {
			additionalInfo = new SdsAdditionalParameters();
		}
		// Reads the fields directly, without resolving: null parts leave the snapshot as it was,
		// and on an unresolved entry all parts are null.
		if (source != null) {
			additionalInfo.initSource(source);
		}
		if (destination != null) {
			additionalInfo.initDestination(destination);
		}
		if (product != null) {
			additionalInfo.initProduct(product);
		}
		if (vehicleType != null) {
			additionalInfo.initVehicleType(vehicleType);
		}
		if (pathData != null) {
			additionalInfo.initPathData(pathData);
		}
		if (period != null) {
			additionalInfo.initPeriod(period);
		}
		// Without this, the wrapper getters would keep returning objects rebuilt from the old
		// snapshot.
		init();
	}

	// ---- the objects themselves

	public ISourceData getSource() {
		// Resolves on first use; later calls return the field as is, which is null when the lookup
		// found nothing.
		resolve();
		return source;
	}

	public IDestinationData getDestination() {
		resolve();
		return destination;
	}

	public Product getProduct() {
		resolve();
		return product;
	}

	public VehicleType getVehicleType() {
		resolve();
		return vehicleType;
	}

	public PathData getPathData() {
		resolve();
		return pathData;
	}

	public TimePeriod getPeriod() {
		resolve();
		return period;
	}

	// ---- stand-ins built from the snapshot

	public ISourceData getSourceWrapper() {
		// Rebuilt from the snapshot rather than the scenario, so it exists even when the
		// scenario's object does not; null when the snapshot lacks this part.
		return wrappers().source;
	}

	public IDestinationData getDestinationWrapper() {
		return wrappers().destination;
	}

	public Product getProductWrapper() {
		return wrappers().product;
	}

	public VehicleType getVehicleTypeWrapper() {
		return wrappers().vehicleType;
	}

	public PathData getPathDataWrapper() {
		return wrappers().pathData;
	}

	public TimePeriod getPeriodWrapper() {
		return wrappers().period;
	}

	// ---- the object, or its stand-in when it is gone

	public ISourceData getSourceOrWrapper() {
		// The supplier runs only when the lookup gives null, so the wrappers are built only when
		// needed.
		return orElse(getSource(), this::getSourceWrapper);
	}

	public IDestinationData getDestinationOrWrapper() {
		return orElse(getDestination(), this::getDestinationWrapper);
	}

	public Product getProductOrWrapper() {
		return orElse(getProduct(), this::getProductWrapper);
	}

	public VehicleType getVehicleTypeOrWrapper() {
		return orElse(getVehicleType(), this::getVehicleTypeWrapper);
	}

	public TimePeriod getPeriodOrWrapper() {
		return orElse(getPeriod(), this::getPeriodWrapper);
	}

	// ---- the stand-in, or the object when there is no snapshot

	public ISourceData getWrapperOrSource() {
		// Reverse preference: the snapshot's object first, and the given or looked-up object only
		// when the snapshot has none.
		return orElse(getSourceWrapper(), this::getSource);
	}

	public IDestinationData getWrapperOrDestination() {
		return orElse(getDestinationWrapper(), this::getDestination);
	}

	/** The value, else the other's; null when both are (an entry may lack e.g. its vehicle type). */
	private static <T> T orElse(T value, Supplier<T> other) {
		return value != null ? value : other.get();
	}

	/** Looks the snapshot's objects up by class and id in the scenario, once. */
	private void resolve() {
		// The flag is set before the lookup, so a lookup that finds nothing, or lacks a scenario
		// or snapshot, is never retried.
		if (resolved) {
			return;
		}
		resolved = true;
		if (scenario == null || additionalInfo == null) {
			return;
		}
		source = find(additionalInfo.getSource(), ISourceData.class);
		destination = find(additionalInfo.getDestination(), IDestinationData.class);
		product = find(additionalInfo.getProduct(), Product.class);
		vehicleType = find(additionalInfo.getVehicleType(), VehicleType.class);
		pathData = find(additionalInfo.getPathData(), PathData.class);
		period = find(additionalInfo.getPeriod(), TimePeriod.class);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private <T> T find(PersistableSnapshot snapshot, Class<T> type) {
		// Needs both id and class name; a class that no longer loads gives null instead of an
		// exception.
		if (snapshot == null || snapshot.getId() == null || snapshot.getClsName() == null) {
			return null;
		}
		Class<?> cls;
		try {
			cls = Class.forName(snapshot.getClsName());
		} catch (ClassNotFoundException e) {
			return null;
		}
		Iterable<?> candidates;
		// Persistable classes are listed through the scenario by class and periods come from its
		// period list; no other class is searched.
		if (IPersistable.class.isAssignableFrom(cls)) {
			candidates = scenario.getPersistables(true, (Class) cls);
		} else if (TimePeriod.class.isAssignableFrom(cls) && scenario.getPeriods() != null) {
			candidates = scenario.getPeriods();
		} else {
			return null;
		}
		for (Object candidate : candidates) {
			// A match must be of the requested type and be a model object with an equal id; the
			// first match wins, after a linear scan.
			if (type.isInstance(candidate) && candidate instanceof com.garlania.data.IModelObject m
					&& snapshot.getId().equals(m.getId())) {
				return (T) candidate;
			}
		}
		return null;
	}

	private Wrappers wrappers() {
		// A null snapshot still gives a Wrappers with every part null, so the cache itself is
		// never null.
		if (wrappers == null) {
			wrappers = new Wrappers(additionalInfo);
		}
		return wrappers;
	}

	/** The stand-ins of one snapshot. */
	private static final class Wrappers {
		private final ISourceData source;
		private final IDestinationData destination;
		private final Product product;
		private final VehicleType vehicleType;
		private final PathData pathData;
		private final TimePeriod period;

		private Wrappers(SdsAdditionalParameters info) {
			source = info == null ? null : restore(info.getSource(), ISourceData.class);
			destination = info == null ? null : restore(info.getDestination(), IDestinationData.class);
			product = info == null ? null : restore(info.getProduct(), Product.class);
			vehicleType = info == null ? null : restore(info.getVehicleType(), VehicleType.class);
			pathData = info == null ? null : restore(info.getPathData(), PathData.class);
			period = info == null ? null : restore(info.getPeriod(), TimePeriod.class);
		}

		/**
		 * A restored object of a type other than the one asked for is dropped as null.
		 */
		private static <T> T restore(PersistableSnapshot snapshot, Class<T> type) {
			if (snapshot == null) {
				return null;
			}
			Object object = snapshot.restore();
			return type.isInstance(object) ? type.cast(object) : null;
		}
	}

	@Override
	public String toString() {
		// Goes through the object-or-wrapper getters, so printing an unresolved entry starts the
		// scenario lookup.
		return "SourceDestinationSourcing[" + id + ", " + getSourceOrWrapper() + " -> " + getDestinationOrWrapper()
				+ ", " + getProductOrWrapper() + ", " + getPeriodOrWrapper() + ", " + sourcingAmount + "]";
	}
}
