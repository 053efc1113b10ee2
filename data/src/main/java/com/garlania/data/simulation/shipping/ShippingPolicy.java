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

	@ManyToOne(targetEntity = AFacilityData.class)
	private ISourceData source;

	@ManyToMany(targetEntity = AFacilityData.class)
	@OrderColumn
	private List<IDestinationData> destinations = new ArrayList<>();

	@ManyToOne
	private AProduct product;

	@ManyToOne
	private VehicleType vehicleType;

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_SHIPPING_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	@ManyToOne
	private ATimePeriod timePeriod;

	@Enumerated(EnumType.STRING)
	private PriorityType orderPriority = PriorityType.FIFO;

	@Enumerated(EnumType.STRING)
	private PriorityType destinationPriority = PriorityType.FIFO;

	/** days shipments may leave on */
	@Convert(converter = DaysOfWeekConverter.class)
	private EnumSet<DayOfWeek> daysOfWeek = EnumSet.allOf(DayOfWeek.class);

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalTime startTime;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private LocalTime endTime;

	/** A policy for all products, unless a product is set. */
	public ShippingPolicy(Scenario scenario) {
		super(scenario);
		if (scenario != null) {
			product = scenario.getAllProductsGroup();
		}
		this.startTime = LocalTime.MIN;
		this.endTime = LocalTime.MAX;
	}

	public List<ISourceData> getFlatSites() {
		return PersistableUtilities.getFlatSourcesList(source);
	}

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
