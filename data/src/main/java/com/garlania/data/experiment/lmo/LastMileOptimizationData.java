/*
 * JPA entity of a last-mile optimization run configuration. Site, vehicle-type and product choices
 * are kept as excluded lists. The included getters compute the scenario's current objects of a
 * class minus those lists, matching by identity or by equal id and exact class, and the id getters
 * then flatten groups and drop null ids. Excluded order, milk-run and scheduled-order hashes are
 * owned child rows whose key includes this configuration's id. Without a scenario every included
 * result is empty, and the list setters swap null for an empty list, so the excluded lists never
 * become null through them.
 */
package com.garlania.data.experiment.lmo;

import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.import_export.ExportSettings;
import com.garlania.data.statistics.template.grouping.GroupingTemplate;
import com.garlania.data.statistics.template.grouping.GroupingTemplateConverter;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Run configuration of a last-mile optimization (vehicle routing of customer orders from DCs).
 * The user's choice of sites, vehicle types and products is stored as what was left out, so objects
 * added to the scenario later are included.
 */
@Getter
@Setter
@Entity
public class LastMileOptimizationData extends ExperimentData {

	/** Seed given by the user; null for a random one. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private Long seed;

	/** Seed drawn when the user asked for a random one, kept for reproducible runs. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private Long randomSeed;

	/**
	 * Paired with maxCalculationTimeLimitUnit; the number alone has no unit.
	 */
	private Long maxCalculationTimeLimit;

	@ManyToOne
	private ProjectUnit maxCalculationTimeLimitUnit;

	/** Longest travel time of a vehicle; zero or less for no limit. */
	private Long maxTravelTimeLimit;

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_TIME_UNIT_TO_TIME_STATS_UNIT_CONVERTIBLE_VALIDATION)
	@ManyToOne
	private ProjectUnit maxTravelTimeLimitUnit;

	/** Longest waiting time of a vehicle. */
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_SHIPMENT_DURATION_GREATER_OR_EQUAL_IDLE_TIME)
	private Long maxSlackTimeLimit;

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_TIME_UNIT_TO_TIME_STATS_UNIT_CONVERTIBLE_VALIDATION)
	@ManyToOne
	private ProjectUnit maxSlackTimeLimitUnit;

	private boolean returnVehiclesToDepots;

	private boolean allowReload;

	private boolean showPreviewOrders;

	private boolean relaxTimeWindows;

	private boolean relaxGates;

	private boolean useDeepSearch;

	private boolean minimizeAllVehiclesSpan;

	/** Share of orders, in percent, that may be dropped. */
	private int allowOrdersDropPercent;

	/** Orders larger than this are split. */
	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_ORDER_SPLIT_SIZE_VALIDATION)
	private double orderSplitSize;

	@Enumerated(EnumType.STRING)
	private LastMileFirstSolutionStrategy firstSolutionStrategy;

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_AT_LEAST_ONE_INCLUDED_SITE_VALIDATION)
	@ExportSettings(isSeparatePage = true, whiteListProperties = {"name"})
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToMany(targetEntity = AFacilityData.class)
	@JoinTable(name = "LastMileOptimizationData_sitesExcluded")
	private List<IFacilityData> sitesExcluded = new ArrayList<>();

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_AT_LEAST_ONE_INCLUDED_VEHICLE_TYPE_VALIDATION)
	@ExportSettings(isSeparatePage = true, whiteListProperties = {"name"})
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToMany
	@JoinTable(name = "LastMileOptimizationData_vehicleTypesExcluded")
	private List<VehicleType> vehicleTypesExcluded = new ArrayList<>();

	@ValidationField(rule = ValidationFieldRuleEnum.LAST_MILE_OPTIMIZATION_AT_LEAST_ONE_INCLUDED_PRODUCT_VALIDATION)
	@ExportSettings(isSeparatePage = true, whiteListProperties = {"name"})
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@ManyToMany
	@JoinTable(name = "LastMileOptimizationData_productsExcluded")
	private List<AProduct> productsExcluded = new ArrayList<>();

	/**
	 * Owned through the hash's rc field: removing a hash from this list deletes its row, and each
	 * added hash must have rc pointing to this configuration for the link and key to be stored;
	 * the two lists below work the same way.
	 */
	@ExportSettings(isExcluded = true)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@OneToMany(mappedBy = "rc", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<LastMileOptimizationOrderHash> excludedOrderHashes = new ArrayList<>();

	@ExportSettings(isExcluded = true)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@OneToMany(mappedBy = "rc", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<LastMileOptimizationMilkRunHash> excludedMilkRunsUpdateHashes = new ArrayList<>();

	@ExportSettings(isExcluded = true)
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@OneToMany(mappedBy = "rc", cascade = CascadeType.ALL, orphanRemoval = true)
	private List<LastMileOptimizationScheduledOrderHash> excludedScheduledOrdersUpdateHashes = new ArrayList<>();

	/** Hash of the milk run selected in the results. */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	private String selectedMilkRunHash;

	// ---- result table settings: grouping on/off and the grouping template of each table

	private Boolean ordersGrouped = Boolean.FALSE;

	private Boolean milkRunsGrouped = Boolean.FALSE;

	private Boolean milkRunsUpdateGrouped = Boolean.FALSE;

	private Boolean scheduledOrdersGrouped = Boolean.FALSE;

	private Boolean scheduledOrdersUpdateGrouped = Boolean.FALSE;

	/**
	 * Stored as text through GroupingTemplateConverter; null until a template is set. The same
	 * holds for the four templates below.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Convert(converter = GroupingTemplateConverter.class)
	@Column(columnDefinition = "text")
	private GroupingTemplate ordersGroupingTemplate;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Convert(converter = GroupingTemplateConverter.class)
	@Column(columnDefinition = "text")
	private GroupingTemplate milkRunsGroupingTemplate;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Convert(converter = GroupingTemplateConverter.class)
	@Column(columnDefinition = "text")
	private GroupingTemplate milkRunsUpdateGroupingTemplate;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Convert(converter = GroupingTemplateConverter.class)
	@Column(columnDefinition = "text")
	private GroupingTemplate scheduledOrdersGroupingTemplate;

	@ValidationField(rule = ValidationFieldRuleEnum.EMPTY_VALUE_ALLOWED)
	@Convert(converter = GroupingTemplateConverter.class)
	@Column(columnDefinition = "text")
	private GroupingTemplate scheduledOrdersUpdateGroupingTemplate;

	public LastMileOptimizationData() {
		super(ExperimentType.LAST_MILE_OPTIMIZATION);
	}

	/**
	 * Replaces Lombok's generated setter for this field; a null argument becomes an empty list,
	 * and a non-null list is kept as given, not copied.
	 */
	public void setSitesExcluded(List<IFacilityData> sitesExcluded) {
		this.sitesExcluded = sitesExcluded == null ? new ArrayList<>() : sitesExcluded;
	}

	public void setVehicleTypesExcluded(List<VehicleType> vehicleTypesExcluded) {
		this.vehicleTypesExcluded = vehicleTypesExcluded == null ? new ArrayList<>() : vehicleTypesExcluded;
	}

	public void setProductsExcluded(List<AProduct> productsExcluded) {
		this.productsExcluded = productsExcluded == null ? new ArrayList<>() : productsExcluded;
	}

	// ---- what is included: the scenario's objects less the excluded ones

	/** Sites, the all-sites group and facility groups of the scenario that are not excluded. */
	public List<IPersistable> getSitesIncluded() {
		List<IPersistable> result = new ArrayList<>();
		// Scenario facilities are read as AFacilityData and viewed as IFacilityData; facilities
		// that are neither SiteData nor a group are left out even when they are not excluded.
		for (IFacilityData f : scenarioObjects(AFacilityData.class).stream().map(IFacilityData.class::cast).toList()) {
			if ((f instanceof SiteData || f instanceof IFacilityGroup) && !containsById(sitesExcluded, f)) {
				result.add(f);
			}
		}
		return result;
	}

	public List<VehicleType> getVehicleTypesIncluded() {
		return getPersistablesNotIn(vehicleTypesExcluded, VehicleType.class);
	}

	public List<AProduct> getProductsIncluded() {
		return getPersistablesNotIn(productsExcluded, AProduct.class);
	}

	/** Ids of the included sites: those not excluded and the sites of included groups. */
	public Set<Long> getIncludedSitesIds() {
		Set<Long> ids = new LinkedHashSet<>();
		for (IPersistable p : getSitesIncluded()) {
			// A group contributes the ids of its SiteData members only, so a site excluded on its
			// own still counts when an included group holds it; the LinkedHashSet keeps first-seen
			// order and adds a site reached twice only once.
			if (p instanceof IFacilityGroup g) {
				g.getFlatSources().stream().filter(SiteData.class::isInstance).map(IFacilityData::getId).forEach(ids::add);
			} else {
				ids.add(p.getId());
			}
		}
		// Objects whose id is null would put null into the set; it is removed here.
		ids.remove(null);
		return ids;
	}

	/** Ids of the included products, product groups replaced by their products. */
	public Set<Long> getIncludedProductIds() {
		// Each included product is expanded through list() into Product objects; null ids are
		// dropped, and an id reached through two groups appears once, in first-seen order.
		Set<Long> ids = getProductsIncluded().stream()
				.flatMap(p -> p.list().stream())
				.map(Product::getId)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(LinkedHashSet::new));
		return ids;
	}

	public Set<Long> getIncludedVehicleTypesIds() {
		return getVehicleTypesIncluded().stream()
				.map(VehicleType::getId)
				.filter(Objects::nonNull)
				.collect(Collectors.toCollection(LinkedHashSet::new));
	}

	/** The scenario's objects of the class that are not among the given ones (compared by id). */
	public <T extends IPersistable> List<T> getPersistablesNotIn(List<? extends T> persistables, Class<T> cls) {
		// Returns a new mutable list in scenario order; with no scenario it is empty.
		return scenarioObjects(cls).stream().filter(p -> !containsById(persistables, p))
				.collect(Collectors.toCollection(ArrayList::new));
	}

	/** The scenario's objects of any of the classes that are not among the given ones. */
	public List<IPersistable> getPersistablesNotIn(List<? extends IPersistable> persistables,
			List<Class<? extends IPersistable>> classes) {
		List<IPersistable> result = new ArrayList<>();
		for (Class<? extends IPersistable> cls : classes) {
			for (IPersistable p : scenarioObjects(cls)) {
				// The second check drops an object that several of the classes return, e.g. when
				// both a class and its subclass are given, keeping the first occurrence in class
				// order.
				if (!containsById(persistables, p) && !containsById(result, p)) {
					result.add(p);
				}
			}
		}
		return result;
	}

	private <T extends IPersistable> List<T> scenarioObjects(Class<T> cls) {
		// Every included getter reads the scenario through this method, so without a scenario
		// nothing counts as included.
		return getScenario() == null ? List.of() : getScenario().getPersistables(true, cls);
	}

	private static boolean containsById(Collection<?> items, IPersistable p) {
		if (items == null) {
			return false;
		}
		for (Object item : items) {
			// A match is the same instance, or an IPersistable of exactly the same class with an
			// equal non-null id; a SiteData and a group that both have id 5 do not match, and an
			// object whose id is null matches only itself.
			if (item == p || (item instanceof IPersistable other && other.getId() != null
					&& other.getId().equals(p.getId()) && other.getClass() == p.getClass())) {
				return true;
			}
		}
		return false;
	}
}
