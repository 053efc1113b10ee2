package com.garlania.data.simulation.sourcing;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.ASimulationCustomizedPersistable;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Where a destination gets a product from in a time period; the choice among the sources is the
 * custom type ({@link ISourcingType}).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class SourcingData extends ASimulationCustomizedPersistable<ISourcingType> {

	@ManyToOne(targetEntity = AFacilityData.class)
	private IDestinationData destination;

	@ManyToMany(targetEntity = AFacilityData.class)
	@JoinTable(name = "SourcingData_sources")
	@OrderColumn
	@ValidationField(rule = ValidationFieldRuleEnum.SOURCES_LIST_EMPTY_VALIDATION)
	private List<ISourceData> sources = new ArrayList<>();

	@ManyToOne
	private AProduct product;

	@ManyToOne
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_SOURCING_TIME_PERIOD_VALIDATION, experimentType = ExperimentType.LAST_MILE_OPTIMIZATION)
	private ATimePeriod timePeriod;

	public SourcingData(Scenario scenario) {
		super(scenario);
		this.timePeriod = scenario.getAllPeriodsGroup();
	}

	public void addSource(ISourceData source) {
		sources.add(source);
	}

	/** @return the sources with groups expanded (a new list) */
	public List<ISourceData> getFlatSources() {
		return new ArrayList<>(PersistableUtilities.getFlatSourcesList(sources));
	}

	/** @return the destinations with a group expanded */
	public List<IDestinationData> getFlatDestination() {
		return PersistableUtilities.getFlatDestinationsList(destination);
	}

	@Override
	public Class<ISourcingType> getSingleCustomTypeClass() {
		return ISourcingType.class;
	}
}
