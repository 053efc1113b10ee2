/*
 * Persists how a source ships a product to an ordered list of destinations with one vehicle type,
 * within a time period, on chosen weekdays and between a start and an end time. The constructor
 * fills the defaults: the scenario's all-products group, every weekday and the whole day from
 * midnight to END_OF_DAY. Fields carry ValidationField rules, some limited to the last-mile
 * optimization experiment type, and the custom type decides when shipments actually leave.
 */
package com.garlania.data.simulation.shipping;

import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;

import com.garlania.data.converter.DaysOfWeekConverter;

import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * How a source ships a product to destinations with one vehicle type; the departure rule is the
 * custom type ({@link IShippingPolicyType}).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class ShippingPolicy extends ASimulationCustomizedPersistable<IShippingPolicyType> {

	/**
	 * The last instant of a day a time column holds (microseconds): LocalTime.MAX itself is rounded
	 * up to the next midnight when stored and comes back as 00:00, an end before the start.
	 */
	public static final LocalTime END_OF_DAY = LocalTime.MAX.truncatedTo(ChronoUnit.MICROS);

	/**
	 * Typed by interface but mapped to AFacilityData as the target entity, so the stored source
	 * must be an AFacilityData.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.PUSH_WITH_UNLIMITED_INVENTORY)
	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData source;

	/**
	 * OrderColumn makes the database keep the list position of each destination.
	 */
	@ManyToMany(targetEntity = AFacilityData.class)
	@OrderColumn
	@ValidationField(rule = ValidationFieldRuleEnum.DESTINATIONS_LIST_EMPTY_VALIDATION)
	@ValidationField(rule = ValidationFieldRuleEnum.DESTINATION_CHECK_FOR_PUSH)
	@ValidationField(rule = ValidationFieldRuleEnum.PATH_CHECK_FOR_PUSH)
	private List<IDestinationData> destinations = new ArrayList<>();

	@ManyToOne
	private AProduct product;

	@ManyToOne
	private VehicleType vehicleType;

	/**
	 * Null means the policy applies at any date, as isAppliable shows.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_SHIPPING_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ManyToOne
	private ATimePeriod timePeriod;

	/**
	 * Stored by enum name, so renaming a PriorityType constant breaks rows already saved; both
	 * priorities start as FIFO.
	 */
	@Enumerated(EnumType.STRING)
	private PriorityType orderPriority = PriorityType.FIFO;

	@Enumerated(EnumType.STRING)
	private PriorityType destinationPriority = PriorityType.FIFO;

	/** days shipments may leave on */
	@Convert(converter = DaysOfWeekConverter.class)
	private EnumSet<DayOfWeek> daysOfWeek = EnumSet.allOf(DayOfWeek.class);

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalTime startTime;

	@ValidationField(rule = ValidationFieldRuleEnum.START_END_DATES_VALIDATION_SHIPPING)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalTime endTime;

	/** A policy for all products, unless a product is set. */
	public ShippingPolicy(Scenario scenario) {
		super(scenario);
		// Without a scenario the product stays null.
		if (scenario != null) {
			product = scenario.getAllProductsGroup();
		}
		// The default window covers the whole day; END_OF_DAY rather than LocalTime.MAX keeps the
		// end after the start once stored.
		this.startTime = LocalTime.MIN;
		this.endTime = END_OF_DAY;
	}

	/**
	 * Expands the single source into a list through PersistableUtilities.
	 */
	public List<ISourceData> getFlatSites() {
		return PersistableUtilities.getFlatSourcesList(source);
	}

	/**
	 * Expands the destination list through PersistableUtilities.
	 */
	public List<IDestinationData> getFlatDestinations() {
		return PersistableUtilities.getFlatDestinationsList(destinations);
	}

	/** @return true when the policy's period covers the date (no period: always) */
	public boolean isAppliable(LocalDateTime dateTime) {
		return timePeriod == null || timePeriod.contains(dateTime);
	}

	@Override
	public Class<IShippingPolicyType> getSingleCustomTypeClass() {
		return IShippingPolicyType.class;
	}
}
