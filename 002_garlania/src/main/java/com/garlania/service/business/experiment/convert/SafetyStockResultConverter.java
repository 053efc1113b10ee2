package com.garlania.service.business.experiment.convert;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.inventory.IInventoryPolicyType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMaxSafetyStock;
import com.garlania.data.simulation.inventory.InventoryPolicyRQ;
import com.garlania.data.simulation.inventory.InventoryPolicyWithSafetyStock;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleClosest;
import com.garlania.data.simulation.sourcing.multiple.SourcingTypeMultipleMostInventory;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.util.Timer;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.InventoryInitData;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.extern.slf4j.Slf4j;

/**
 * Converts safety stock values computed by an experiment into inventory policies of the scenario.
 */
@Slf4j
public class SafetyStockResultConverter extends ResultConverter<IDestinationData, ISourceData> {

	/** Statistics collected during the experiment run. */
	private Container containerStats;

	/** Safety stock values keyed by site type, site name, product name and period name. */
	private final Map<String, List<Double>> safetyStockMap = new HashMap<>();

	/** Current safety stock run. */
	private final SafetyStockRun safetyStockRun;

	public SafetyStockResultConverter(final PersistableManager persistableManager, final ScenarioManager scenarioManager,
			final SafetyStockRun safetyStockRun, final LocalizedMessages localizedMessages) {
		super(persistableManager, scenarioManager, localizedMessages);
		this.safetyStockRun = safetyStockRun;
		experimentData = safetyStockRun.getExperimentData();
	}

	public SafetyStockResultConverter(final PersistableManager persistableManager, final ScenarioManager scenarioManager,
			final Container containerStats, final SafetyStockRun safetyStockRun, final boolean newScenario,
			final LocalizedMessages localizedMessages) {
		this(persistableManager, scenarioManager, safetyStockRun, localizedMessages);
		this.containerStats = containerStats;
		final Scenario sourceScenario = safetyStockRun.getScenario();
		scenarioManager.prepareScenario(sourceScenario);
		// scenario is a field of the parent class (ResultConverter)
		if (newScenario) {
			// With newScenario the run's scenario is cloned and left unchanged; otherwise it is
			// modified in place.
			scenario = scenarioManager.cloneScenario(sourceScenario, localizedMessages);
		} else {
			scenario = sourceScenario;
		}
		// The scenario must be chosen and converted before the steps below, which read it.
		ConversionHelper.applySSEConversion(persistableManager, scenario, safetyStockRun);

		scenario.initUnitConverter();
		fillSDSList();
		prepareAdditionalData();
		fillPoliciesStructure();
		fillConvertedScenarioWithAdditionalData();
	}

	@Override
	protected void fillSDSList() {
		final List<SourceDestinationSourcing> sds = safetyStockRun.getSdsList();
		// With no sourcing records the sourcing structure stays empty.
		if (sds == null || sds.isEmpty()) {
			return;
		}
		fillSDSListFromRun(sds);
	}

	@Override
	protected void addToPoliciesStructure(final SourceDestinationSourcing sds) {
		putToSourcingStructure(sds);
	}

	@Override
	protected void putToSourcingStructure(final SourceDestinationSourcing sds) {

		// There is one source map per destination, product and period; a repeated source
		// overwrites its earlier amount.
		final Map<ISourceData, Double> sources = CollectionUtil.getOrPutDefault(sourcingStrct,
				new FacilityProductKey<IDestinationData>(sds.getDestination(), sds.getProduct(), sds.getPeriod()),
				new HashMap<ISourceData, Double>());
		sources.put(sds.getSource(), sds.getSourcingAmount());
	}

	@Override
	protected void createNOconstraints() {
		// do nothing there are no NOs in SafetyStockResultConverter
	}

	@Override
	protected void setFixed(final LinearFlowConstraint lfc, final double amount) {
		// do nothing
	}

	@Override
	protected void addNewSourcing(final FacilityProductKey<IDestinationData> fpk) {
		final Set<ISourceData> sources = sourcingStrct.get(fpk).keySet();
		// More than one source gives the closest-source type; a single source gives the
		// most-inventory type.
		newSourcingData(sources, fpk.getFacility(), fpk.getProduct(),
				sources.size() > 1 ? (ISourcingType) new SourcingTypeMultipleClosest()
						: (ISourcingType) new SourcingTypeMultipleMostInventory(),
				InclusionType.Include, fpk.getPeriod(), localizedMessages);
	}

	@Override
	protected void updateInitStock(final FacilityProductKey<ISourceData> keyNoPeriod, final InventoryInitData invInitData,
			final Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd) {
		// do nothing
	}

	@Override
	protected double stockFromLSC(final ISourceData site, final Product prd) {
		// do nothing
		return 0.0d;
	}

	@Override
	protected void processSiteStateChanges() {
		// do nothing
	}

	@Override
	protected void splitGFASourcingPolicies() {
		// do nothing
	}

	/**
	 * Return the scenario with inventory policies expanded by the computed safety stock.
	 *
	 * @param adjustInitialStock - Flag determining if an initial stock of newly created inventory policies should be increased. Those would be changed
	 *        only if they are lower than a corresponding inventory policy safety stock.
	 * @return scenario with changed inventory policies
	 */
	public Scenario getScenario(final boolean adjustInitialStock) {
		Timer.start(getClass().getSimpleName());
		// Modifications are applied before the values are read and reverted in the finally block;
		// exceptions from applying or reverting are only logged, those while expanding are passed on.
		try {
			scenario.applyModifications();
		} catch (final Exception e) {
			log.debug("Exception", e);
		}
		try {
			fillSafetyStockValues();
			expandInventoryPolicies(adjustInitialStock);
		} catch (final Exception e) {
			log.debug("Exception", e);
			throw e;
		} finally {
			// modifications are reverted in any case
			try {
				scenario.revertModifications();
			} catch (final Exception e) {
				log.debug("Exception", e);
			}
		}
		Timer.end(getClass().getSimpleName());
		return scenario;
	}

	@Override
	protected void fillConvertedScenarioWithAdditionalData() {
		fillGroupToFacilitiesMap(safetyStockRun.getSdsList());
		createFacilityGroups(scenario, localizedMessages, persistableManager);
	}

	@Override
	protected void prepareAdditionalData() {
		prepareAdditionalData(safetyStockRun.getSdsList(), scenario, safetyStockRun, localizedMessages, persistableManager);
	}

	/**
	 * Extract the safety stock statistics and collect their values at the container time per site, product and period.
	 */
	private void fillSafetyStockValues() {
		final IStatistics safetyStockIBStats = containerStats.getSettings().getStatistic("i18n-StatisticsNames_SafetyStockInventoryBased");
		final List<IStatisticValue> buffersList = containerStats.getItems(safetyStockIBStats);
		final int time = containerStats.getTime();
		for (final IStatisticValue buffer : buffersList) {
			final String[] keyValues = buffer.getKeyValues();
			// Statistic values without exactly five key values are ignored.
			if (keyValues.length == 5) {
				final StringBuilder site_prd_pr = new StringBuilder();
				// The key is the first four key values joined with no separator; it must match the
				// key built in expandInventoryPolicies from site type class simple name, site
				// name, product name and period name, or the values are never found.
				IntStream.range(0, 4).forEach(i -> site_prd_pr.append(keyValues[i])); // the last key value is left out of the key
				final String sitePrdPeriodKey = site_prd_pr.toString();
				final List<Double> safetyStockList = CollectionUtil.getOrPutDefault(safetyStockMap, sitePrdPeriodKey, new ArrayList<>());
				// Only buffers holding a value at the container time contribute; a key whose
				// buffers are all shorter keeps an empty list and later averages to 0.
				if (buffer.size() > time) {
					safetyStockList.add(buffer.getValue(time));
				}
			}
		}
	}

	/**
	 * Split each applicable inventory policy into one policy per site, product and period with the computed safety stock and exclude
	 * the original policy.
	 * 
	 * @param adjustInitialStock - Flag determining if an initial stock of newly created inventory policies should be increased. Those would be changed
	 *        only if they are lower than a corresponding inventory policy safety stock.
	 */
	private void expandInventoryPolicies(final boolean adjustInitialStock) {
		// The loop runs over a copy taken before any clone is added, so policies created inside it
		// are not expanded in the same pass.
		final List<InventoryPolicy> invPolicies = new LinkedList<>(
				scenario.getPersistables(true, InventoryPolicy.class).filterExcluded());
		for (final InventoryPolicy invPolicy : invPolicies) {
			final IInventoryPolicyType invCustomTypeInst = invPolicy.getCustomTypeInstance();
			if (invCustomTypeInst instanceof InventoryPolicyMinMax || invCustomTypeInst instanceof InventoryPolicyWithSafetyStock
					|| invCustomTypeInst instanceof InventoryPolicyRQ) { // only these policy types are expanded
				for (final ISourceData source : invPolicy.getFlatSites()) {
					final SiteData sd = (SiteData) source;
					for (final Product prd : invPolicy.getProducts().list()) {
						for (final TimePeriod period : invPolicy.getTimePeriod().list()) {
							// Several values under one key are averaged, e.g. 4 and 6 give 5; a
							// missing key or empty list gives a safety stock of 0.
							final double safetyStock = safetyStockMap
									.getOrDefault(
											sd.getCustomTypeClass().getSimpleName() + sd.getName() + prd.getName()
													+ period.getName(),
											new ArrayList<>())
									.stream().mapToDouble(s -> s).average().orElse(0.0d);
							newInventoryPolicy(invPolicy, sd, prd, period, safetyStock, adjustInitialStock);
						}
					}
				}
				// The original is excluded only after all its per-site, per-product, per-period
				// clones have been added.
				persistableManager.setNotUndoable(scenario, invPolicy, "inclusionType", InclusionType.Exclude);
			}
		}
	}

	/**
	 * Create new inventory policy as a modified clone of the old one.
	 *
	 * @param oldPolicy old inventory policy
	 * @param source site to which the policy should be applied
	 * @param product product to which the policy should be applied
	 * @param period time period in which the policy is valid
	 * @param safetyStock new safety stock
	 * @param adjustInitialStock flag signalizing if the initial stock should be increased in case it is lower than the new safety stock
	 * @return newly created inventory policy
	 */
	private InventoryPolicy newInventoryPolicy(final InventoryPolicy oldPolicy, final SiteData source, final Product product,
			final TimePeriod period, final double safetyStock, final boolean adjustInitialStock) {
		final InventoryPolicy inventoryPolicy = new InventoryPolicy(oldPolicy);
		inventoryPolicy.setScenario(scenario);
		// Copy custom type and set new inst, and if initial stock should be adjusted then adjust it.
		final IInventoryPolicyType policyType = oldPolicy.getCustomTypeInstance();
		double newInitialStock = oldPolicy.getInitialStock();
		// Branch order decides the conversion when a type matches more than one instanceof check;
		// MinMax is tested first.
		if (policyType instanceof InventoryPolicyMinMax) {
			final InventoryPolicyMinMax oldPolicyType = oldPolicy.getCustomTypeInstance();
			inventoryPolicy.setCustomTypeInstance(
					new InventoryPolicyMinMaxSafetyStock(oldPolicyType.getMin(), oldPolicyType.getMax(), safetyStock));
			// Min and max are kept and the full safety stock is added to the initial stock, e.g.
			// initial 10 and safety stock 5 give 15.
			newInitialStock += safetyStock;
		} else if (policyType instanceof InventoryPolicyWithSafetyStock) {
			final InventoryPolicyWithSafetyStock newPolicyType = oldPolicy.getCustomTypeNewInstance();
			newPolicyType.setSafetyStock(safetyStock);
			inventoryPolicy.setCustomTypeInstance(newPolicyType);
			// additional safety stock is computed and added to the initial stock
			newInitialStock += safetyStock - ((InventoryPolicyWithSafetyStock) policyType).getSafetyStock();
			// A result below zero is clamped, e.g. initial 2, old 8, new 3 gives -3, stored as 0.
			if (newInitialStock < 0) {
				log.debug(
						"Cannot properly adjust initial stock for site {} product {} - it is too small. It will be set to zero",
						source.getName(), product.getName());
				newInitialStock = 0;
			}
		} else if (policyType instanceof InventoryPolicyRQ) {
			final InventoryPolicyRQ oldPolicyType = oldPolicy.getCustomTypeInstance();
			// The reorder point is raised by the safety stock and Q is unchanged, e.g. R 10 and
			// safety stock 4 give R 14.
			inventoryPolicy.setCustomTypeInstance(new InventoryPolicyRQ(oldPolicyType.getR() + safetyStock, oldPolicyType.getQ()));
			newInitialStock += safetyStock;
		}

		// set new values to new policy
		inventoryPolicy.setSite(source);
		inventoryPolicy.setProducts(product);
		inventoryPolicy.setTimePeriod(period);
		if (adjustInitialStock) {
			// This runs after the type-specific change and can only raise the value, e.g. 3 with
			// safety stock 5 becomes 5.
			newInitialStock = Math.max(newInitialStock, safetyStock);
		}
		inventoryPolicy.setInitialStock(newInitialStock);

		persistableManager.addPersistable(scenario, inventoryPolicy, localizedMessages);
		return inventoryPolicy;
	}

	/**
	 * Check if there are inventory policies with safety stock not lower than initial stock.
	 *
	 * @return list of inventory policies with safety stock not lower than initial stock. The list can be empty.
	 */
	public List<InventoryPolicy> precheck() {
		return scenario.getPersistables(true, InventoryPolicy.class).stream().filter(p -> {
			if (InventoryPolicyWithSafetyStock.class.isAssignableFrom(p.getCustomTypeClass())) {
				final double initialStock = p.getInitialStock();
				final double safetyStock = ((InventoryPolicyWithSafetyStock) p.getCustomTypeInstance()).getSafetyStock();
				// Equality counts, e.g. initial stock 5 with safety stock 5 is reported.
				return initialStock <= safetyStock;
			} else {
				return false;
			}
		}).collect(Collectors.toList());
	}
}
