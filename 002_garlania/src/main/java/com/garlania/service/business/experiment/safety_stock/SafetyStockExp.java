/*
 * Runs a multi-replication safety-stock experiment. It clones the scenario and raises every
 * min-max, safety-stock and R-Q inventory policy by a per-product increment derived from peak
 * demand. In each replication it then measures how much of that increment the simulated inventory
 * never drew down. createScenario fills the instance map bigMs through initIncrements and
 * processReplicationRun later reads it, so both must run on one instance in that order, or every
 * increment reads as 0. additionalResultProcessing turns the stored values into per-site histogram
 * pages and, for sites with positive capacity, a table of capacity against safety stock plus
 * initial and expected inventory.
 */
package com.garlania.service.business.experiment.safety_stock;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.demand.DemandData;
import com.garlania.data.basic.demand.IDemandType;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.product.ProductGroup;
import com.garlania.data.basic.production.BOM;
import com.garlania.data.basic.production.BOMString;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.safetystock.SafetyStockExperimentData;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.no.period.ATimePeriod;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.inventory.IInventoryPolicyType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.inventory.InventoryPolicyMinMax;
import com.garlania.data.simulation.inventory.InventoryPolicyRQ;
import com.garlania.data.simulation.inventory.InventoryPolicyWithSafetyStock;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.ChartType;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableColumnMeta;
import com.garlania.data.statistics.CustomTableDsl;
import com.garlania.data.statistics.Filter;
import com.garlania.data.statistics.IContainer;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.StatisticsKey;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.statistics.dashboard.PageType;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.AMultiRunExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SafetyStockExp extends AMultiRunExperiment<SafetyStockExperimentData, SafetyStockRun> {
	private final static Logger LOGGER = LoggerFactory.getLogger(SafetyStockExp.class);
	/**
	 * Joins site type, site, product, period and the optional replication label into one string,
	 * which is split on it again when the value is stored.
	 */
	private final static String delimiter = "&&&";
	/**
	 * Increment per product or product group, looked up by a policy's products object; a missing
	 * entry reads as 0.
	 */
	private final Map<AProduct, Double> bigMs = new HashMap<>();

	public SafetyStockExp(SafetyStockExperimentData data, ALXOnlineRouteProvider alxRouteProvider,
			ScenarioManager scenarioManager, ExperimentManager experimentManager,
			LocalizedMessages localizedMessages) {
		super(data, alxRouteProvider, scenarioManager, experimentManager, localizedMessages);
	}

	/**
	 * Fills bigMs with a per-product increment: the summed customer demand, pushed down BOMs to
	 * components, then the maximum over each product group and over the all-products group. bigMs
	 * belongs to this instance and is cleared first, so each call starts from empty sums.
	 */
	private void initIncrements(Scenario sc) {
		bigMs.clear();
		// initIncrements for customers
		Scenario scenario = sc;
		List<DemandData> demandDatas = scenario.getPersistablesInclParentFilterExcluded(DemandData.class);

		for (DemandData dd : demandDatas) {
			ATimePeriod tp = dd.getTimePeriod();
			for (TimePeriod period : tp.list()) {
				// Peak demand of one period, bounded by the period's start and getNextToEndDay and
				// taken relative to the scenario start.
				double demand = ((IDemandType) dd.getCustomTypeInstance()).getMaxTotalDemand(period.getStartDate().atStartOfDay(),
						period.getNextToEndDay().atStartOfDay(),
						scenario.getStartDateTime());
				// Zero-demand periods add nothing, so the facility count is skipped for them.
				if (demand == 0) {
					continue;
				}
				// Every non-excluded customer facility in the demand's customer set is counted
				// with the same peak. Example: a peak of 50 over 3 customers adds 150.
				long nFacilities = PersistableUtilities.getFlatFacilitiesSet(dd.getCustomerData(), FacilityType.CUSTOMER).stream().filter(f -> !scenario.isExcluded(f)).count();
				// The demand's product is expanded by list(), and excluded products get no
				// increment.
				for (Product p : ((AProduct) dd.getProduct()).list()) {
					if (p.getInclusionType() != InclusionType.Exclude) {
						bigMs.put(p, demand * nFacilities + bigMs.getOrDefault(p, 0.0));
					}
				}
			}
		}
		// initIncrements for internal DCs
		// create tree like structure, each product has children and records its link value
		Map<Product, ProductDemand> demand = new HashMap<>();
		List<BOM> boms = scenario.getPersistablesInclParentFilterExcluded(BOM.class);
		for (BOM bom : boms) {
			Product p = bom.getEndProduct();
			ProductDemand pd = demand.get(p);
			if (pd == null) {
				pd = new ProductDemand(p);
				// The node takes over the customer demand summed so far and bigMs is zeroed, so
				// that the total added back after the BOM pass is not counted twice.
				pd.setVal(bigMs.getOrDefault(p, 0.0));
				bigMs.put(p, 0.0);
				demand.put(p, pd);
			}

			for (BOMString bs : bom.getComponents()) {
				ProductDemand pds = demand.get(bs.getProduct());
				if (pds == null) {
					pds = new ProductDemand(bs.getProduct());
					pds.setVal(bigMs.getOrDefault(bs.getProduct(), 0.0));
					bigMs.put(bs.getProduct(), 0.0);
					demand.put(bs.getProduct(), pds);
				}
				// Links the component to its end product with the factor component quantity
				// divided by BOM quantity. Example: a BOM making 2 of A from 4 of B gives B the
				// factor 2 toward A.
				pds.addVal(pd, bs.getQuantity() / bom.getQuantity());
			}
		}
		List<ProductDemand> totalDemand = new ArrayList<>();

		try {
			// Repeatedly takes any node whose type flag is false as ready and moves it to
			// totalDemand. For every node linked to it, it hands link factor times the node's
			// simpleValue to setVal, and a node becomes ready once its last link is consumed.
			// Example: if A holds 100, B's link of 2 yields setVal(200).
			while (!demand.isEmpty()) {
				ProductDemand pd = demand.values().stream().filter(dem -> !dem.type).findFirst()
						.orElseThrow(Exception::new);
				demand.remove(pd.p);
				totalDemand.add(pd);
				demand.values().forEach(dem -> {
					if (dem.complexValue == null)
						return;
					Double val = dem.complexValue.remove(pd);
					if (val != null) {
						dem.setVal(val * pd.simpleValue);
						if (dem.complexValue.isEmpty())
							dem.type = false;
					}
				});
			}
		} catch (Exception ex) {
			LOGGER.debug("A cycle was found! Check inputs.");
			// Nodes left in a cycle keep the values they hold so far.
			totalDemand.addAll(demand.values());
		}

		LOGGER.debug("" + totalDemand);

		for (ProductDemand pd : totalDemand) {
			Product p = (Product) pd.p;
			// Each resolved total is added to the product's zeroed or untouched bigMs entry.
			bigMs.put(p, pd.simpleValue + bigMs.getOrDefault(p, 0.0));
		}

		for (ProductGroup pg : scenario
				.getPersistablesInclParentFilterExcluded(ProductGroup.class)) {
			// A group gets the largest increment among its members, so a policy on a group is
			// sized for its biggest product; an empty group gets 0.
			double maxBigM = pg.list().stream().mapToDouble(p -> bigMs.getOrDefault(p, 0.0)).max()
					.orElse(0.0);
			bigMs.put(pg, maxBigM);
		}
		// Only members that have an entry take part in the all-products maximum.
		double globalMaxBigM = scenario.getAllProductsGroup().list().stream().filter(bigMs::containsKey)
				.mapToDouble(bigMs::get).max().orElse(0.0);
		bigMs.put(scenario.getAllProductsGroup(), globalMaxBigM);
	}

	/**
	 * Called once per replication. For each site, product and active period of the three policy
	 * types raised in createScenario, it stores the part of the increment the inventory never
	 * used, at the container time minus the time shift minus one.
	 */
	@Override
	protected void processReplicationRun(Scenario toRun, Container replicationContainer,
			int replicationNumber) {
		int time = run.getStatisticsContainer().time();
		IStatistics inventoryStats = replicationContainer.getSettings()
				.getStatistic("i18n-StatisticsNames_AvailableInventoryItems");
		IStatistics safetyStockStats = replicationContainer.getSettings()
				.getStatistic("i18n-StatisticsNames_SafetyStockInventoryBased");
		MeasurementUnit productsUnit = replicationContainer.getSettings().getUnit(inventoryStats);
		for (InventoryPolicy invPolicy : toRun
				.getPersistablesInclParentFilterExcluded(InventoryPolicy.class)) {
			IInventoryPolicyType invCustomTypeInst = (IInventoryPolicyType) invPolicy.getCustomTypeInstance();
			if ((invCustomTypeInst instanceof InventoryPolicyMinMax) ||
					(invCustomTypeInst instanceof InventoryPolicyWithSafetyStock) ||
					(invCustomTypeInst instanceof InventoryPolicyRQ)) {
				// The lookup uses the policy's products object, so a policy on a group gets the
				// group's maximum.
				double increment = bigMs.getOrDefault(invPolicy.getProducts(), 0.0);
				for (ISourceData source : invPolicy.getFlatSites()) { //only for DC
					SiteData sd = (SiteData) source;
					for (Product prd : invPolicy.getProducts().list()) {
						// Converts between the inventory statistic's unit and the product's unit;
						// getPercentileByProducts compares levels with the increment through this
						// factor.
						double convertCoeff = toRun.getUnitConverter().getUnitsConversionCoefficient(prd, productsUnit,
								prd.getUnit());
						// Periods that end before the experiment's actual start or begin after its
						// actual stop are skipped, so no value is written for them.
						for (TimePeriod period : invPolicy.getTimePeriod().list()) {
							//only stats during time period
							if (period.getEndDate().atStartOfDay().isBefore(this.data.getActualStartDate())
									|| period.getStartDate().atStartOfDay().isAfter(this.data.getActualStopDate())) {
								continue;
							}
							// Each detailed value is a double array whose index 1 is read as the
							// inventory level.
							IStatisticValue statValue = replicationContainer
									.getItem(inventoryStats,
											sd.getCustomTypeClass().getSimpleName(),
											sd.getName(),
											prd.getName(),
											period.getName());
							double safetyStock = 0;
							if (statValue != null) {
								// Copied so the removal below leaves the statistic's own list
								// unchanged.
								List<double[]> samples = new ArrayList<>(statValue.getDetailedValues());
								//remove last sample if it is not end time period
								if (!period.getEndDate().equals(toRun.getEndDate()) && !samples.isEmpty()) {
									// Except in the period that ends with the scenario, the final
									// sample is left out of the drawdown analysis.
									samples.remove(samples.size() - 1);
								}
								// Increment minus the percentile level, floored at 0. Example:
								// increment 500 with level 380 gives 120, and level 520 gives 0.
								// Without a statistic value the result stays 0.
								safetyStock = Math.max(
										increment - getPercentileByProducts(samples, increment, convertCoeff),
										safetyStock);
							}
							String keys = sd.getCustomTypeClass().getSimpleName() + delimiter +
									sd.getName() + delimiter + prd.getName() + delimiter + period.getName();
							if (safetyStockStats != null) {
								StatisticsKey[] statsKeys = safetyStockStats.getStatisticsKeys();
								// When the statistic is keyed by replication, the label makes each
								// replication a separate item with five key values, the shape
								// fillInventoryToCapacityData filters for.
								if (statsKeys != null && statsKeys[statsKeys.length - 1] == StatisticsKeys.REPLICATION) {
									keys += (delimiter + StatisticsKeys.REPLICATION.getI18nName() + " "
											+ replicationNumber);
								}
							}
							replicationContainer.setValue(safetyStockStats,
									time - run.getStatisticsContainer().getTimeShift() - 1.0, safetyStock,
									keys.split(delimiter));
						}
					}
				}
			}
		}
	}

	/**
	 * Records each inventory drop as an InventorySample of drop size, level after the drop and
	 * sample index. It then walks the TreeSet in its sort order, summing drop sizes until their
	 * share of the total reaches (100 - service level) percent, and returns the level of the
	 * sample that reached it, scaled by convertCoeff.
	 */
	private double getPercentileByProducts(List<double[]> samples, double increment, double convertCoeff) {
		Set<InventorySample> invSamples = new TreeSet<>();

		// If the first converted level is below the increment, the gap up to the increment counts
		// as a drop at index 0. Example: increment 500, coefficient 1 and first level 300 give a
		// drop of 200 at level 300.
		if (!samples.isEmpty() && samples.get(0)[1] * convertCoeff < increment) {
			InventorySample is = new InventorySample(increment / convertCoeff - samples.get(0)[1],
					samples.get(0)[1]
					, 0);
			invSamples.add(is);
		}
		for (int i = 1; i < samples.size(); i++) {
			double[] prev = samples.get(i - 1);
			double[] cur = samples.get(i);
			// Only decreases count; rises between samples are ignored.
			if (cur[1] < prev[1]) {
				InventorySample is = new InventorySample(prev[1] - cur[1], cur[1], i);
				invSamples.add(is);
			}
		}
		if (invSamples.isEmpty()) {
			// With no drops the increment comes back, so the caller's safety stock is 0.
			return increment;
		}
		double totalOrderSize = invSamples.stream().mapToDouble(InventorySample::getOrderSize).sum();
		// Example: a service level of 95 gives 0.05.
		double orderSizePercentile = (100 - this.data.getServiceLevel()) / 100.0;

		Iterator<InventorySample> iter = invSamples.iterator();
		InventorySample sample = null;
		double curOrderSize = 0.0;
		// The 1E-6 tolerance makes a share equal to the target, or just under it by rounding, take
		// one more sample. Example: target 0.05 with drops 10, 30 and 60 in iteration order (total
		// 100) stops after the first drop at share 0.1.
		while ((curOrderSize / totalOrderSize) < (orderSizePercentile + 1E-6) && iter.hasNext()) {
			sample = iter.next();
			curOrderSize += sample.getOrderSize();
		}
		return (sample == null ? increment : sample.getInventory()) * convertCoeff;
	}

	/*
	 * @return cloned experiment scenario with inventory policies raised by the
	 * computed increments
	 */
	@Override
	public Scenario createScenario() {
		Scenario sc = scenarioManager.cloneScenario(this.data.getScenario(), this.localizedMessages);
		initIncrements(sc);
		// Site capacities in the cloned scenario are set to 0 before the policies are raised.
		sc.getPersistables(true, SiteData.class).forEach(d -> d.setCapacity(0));
		for (InventoryPolicy invPolicy : sc
				.getPersistablesInclParentFilterExcluded(InventoryPolicy.class)) {
			double increment = bigMs.getOrDefault(invPolicy.getProducts(), 0.0);
			IInventoryPolicyType invCustomTypeInst = (IInventoryPolicyType) invPolicy.getCustomTypeInstance();
			// Min and max are shifted on a copy of the policy type, and initial stock is raised
			// too, so the run starts at the raised level. Example: min 100, max 400 and increment
			// 300 become 400 and 700.
			if (invCustomTypeInst instanceof InventoryPolicyMinMax) {
				invPolicy.setInitialStock(invPolicy.getInitialStock() + increment);
				InventoryPolicyMinMax ip = (InventoryPolicyMinMax) invCustomTypeInst;
				InventoryPolicyMinMax newIP = new InventoryPolicyMinMax(ip);
				newIP.setMin(ip.getMin() + increment);
				newIP.setMax(ip.getMax() + increment);
				invPolicy.setCustomTypeInstance(newIP);
			} else if (invCustomTypeInst instanceof InventoryPolicyWithSafetyStock) {
				InventoryPolicyWithSafetyStock ip = (InventoryPolicyWithSafetyStock) invCustomTypeInst;
				// Safety stock is replaced by the increment, and initial stock moves by the
				// difference. Example: old safety stock 50, increment 300 and initial stock 200
				// give 450. Unlike the other branches, the existing type object is changed in
				// place.
				invPolicy.setInitialStock(invPolicy.getInitialStock() + increment - ip.getSafetyStock());
				ip.setSafetyStock(increment);
				invPolicy.setCustomTypeInstance(ip);
			} else if (invCustomTypeInst instanceof InventoryPolicyRQ) {
				invPolicy.setInitialStock(invPolicy.getInitialStock() + increment);
				InventoryPolicyRQ ip = (InventoryPolicyRQ) invCustomTypeInst;
				// Only the reorder point R is raised; Q is kept.
				InventoryPolicyRQ newIP = new InventoryPolicyRQ(ip.getR(), ip.getQ());
				newIP.setR(ip.getR() + increment);
				invPolicy.setCustomTypeInstance(newIP);
			}
		}
		return sc;
	}

	/**
	 * Builds the dashboard from the experiment scenario's policies of the three raised types, then
	 * adds the capacity table.
	 */
	public void additionalResultProcessing() {
		Scenario scenario = run.getScenario(); //sc of experiment
		IStatistics safetyStockStats = this.data.getStatisticsSettings().getStatistic("i18n-StatisticsNames_SafetyStockInventoryBased");
		DashboardData dashboardData = run.getExperimentData().getDashboardData();
		// New pages are numbered after the existing ones, and that number is later used as the
		// position in getPages().
		int page = dashboardData.getPages().size();
		Map<String, Integer> siteToPageNumber = new HashMap<>();
		for (InventoryPolicy invPolicy : scenario.getPersistablesInclParentFilterExcluded(InventoryPolicy.class)) {
			IInventoryPolicyType invCustomTypeInst = (IInventoryPolicyType) invPolicy.getCustomTypeInstance();
			if (!((invCustomTypeInst instanceof InventoryPolicyMinMax) ||
					(invCustomTypeInst instanceof InventoryPolicyWithSafetyStock) ||
					(invCustomTypeInst instanceof InventoryPolicyRQ))) {
				continue;
			}
			for (ISourceData source : invPolicy.getFlatSites()) { //only for DC
				SiteData sd = (SiteData) source;

				// Each site name gets one page, shared by every policy that covers it.
				if (siteToPageNumber.get(sd.getName()) == null) {
					dashboardData.addPage(sd.getName(), page).setType(PageType.CHARTS);
					siteToPageNumber.put(sd.getName(), page);
					page++;
				}
				int sitePage = siteToPageNumber.get(sd.getName());
				for (Product prd : invPolicy.getProducts().list()) {
					for (TimePeriod period : invPolicy.getTimePeriod().list()) {
						ChartData chartData = new ChartData(ChartType.HISTORGAM_CHART);
						chartData.setName(String.format("%s, %s, %s", localizedMessages.getMessage(safetyStockStats.getText()), prd.getName(), period.getName()));
						DashboardPage dashboardPage = dashboardData.getPages().get(sitePage);
						int pageChartIndex = dashboardPage.getCharts().size();
						// Three charts per row, each two columns wide. Example: the fifth chart
						// (index 4) goes to column 2, row 1.
						chartData.setLayoutData(new LayoutData(pageChartIndex % 3 * 2, pageChartIndex / 3, 2, 1));
						chartData.addStatistics(safetyStockStats);
						// Detail by replication makes the histogram spread one value per
						// replication.
						chartData.setDetailKeys(List.of(StatisticsKeys.REPLICATION));
						// The three filters limit the chart to this site, product and period.
						Filter objFilter = new Filter();
						objFilter.setKey(StatisticsKeys.OBJECT);
						objFilter.setValues(new ArrayList<String>() {
							private static final long serialVersionUID = 1L;

							{
								add(sd.getName());
							}
						});
						Filter prdFilter = new Filter();
						prdFilter.setKey(StatisticsKeys.PRODUCT);
						prdFilter.setValues(new ArrayList<String>() {
							private static final long serialVersionUID = 1L;

							{
								add(prd.getName());
							}
						});
						Filter periodFilter = new Filter();
						periodFilter.setKey(StatisticsKeys.PERIOD);
						periodFilter.setValues(new ArrayList<String>() {
							private static final long serialVersionUID = 1L;

							{
								add(period.getName());
							}
						});
						chartData.setFilters(new ArrayList<Filter>() {
							private static final long serialVersionUID = 1L;

							{
								add(objFilter);
								add(prdFilter);
								add(periodFilter);
							}
						});
						dashboardPage.addChart(chartData);
					}
				}
			}
		}

		//remove pages with more than 20 charts
		dashboardData.getPages().removeAll(dashboardData.getPages().stream().filter(p -> p.getCharts().size() > 20).collect(Collectors.toSet()));

		// The default statistics page, matched case-insensitively against its localized name, goes
		// first, and the remaining pages are ordered by lower-cased name.
		dashboardData.getPages().sort((o1, o2) -> {
			if (o1.getPageName().equalsIgnoreCase(getLocalizedMessages().getMessage(Messages.SafetyStock_DefaultStatsPage)))
				return -1;
			if (o2.getPageName().equalsIgnoreCase(getLocalizedMessages().getMessage(Messages.SafetyStock_DefaultStatsPage)))
				return 1;
			return o1.getPageName().toLowerCase().compareTo(o2.getPageName().toLowerCase());
		}
		);

		fillInventoryToCapacityData(scenario, run.getStatisticsContainer(), dashboardData);
	}

	private void fillInventoryToCapacityData(Scenario scenario, IContainer statsContainer, DashboardData dashboardData) {
		scenarioManager.prepareScenario(scenario);
		String separator = "::";
		// Sites are keyed by name, and Collectors.toMap throws IllegalStateException if two sites
		// with capacity share a name.
		Map<String, SiteData> dcWithCapacity = scenario.getPersistables(true, SiteData.class).stream().filter(d -> d.getCapacity() > 0).collect(Collectors.toMap(AFacilityData::getName, sd -> sd));
		if (dcWithCapacity.isEmpty()) {
			return;
		}
		Map<String, List<Double>> safetyStockMapWithProduct = new HashMap<>();
		IStatistics safetyStockStats = statsContainer.getSettings().getStatistic("i18n-StatisticsNames_SafetyStockInventoryBased");
		List<IStatisticValue> items = statsContainer.getItems(safetyStockStats);
		int time = statsContainer.time();
		for (IStatisticValue item : items) {
			String[] keyValues = item.getKeyValues();
			// Only five-part keys (type, site, product, period, replication) come from
			// per-replication values.
			if (keyValues.length != 5) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			String dc = item.getKeyValues()[1];
			if (!dcWithCapacity.containsKey(dc)) {
				continue;
			}
			// Key values 1 to 3 (site, product and period) are joined with "::", and the trailing
			// separator is cut by its two characters.
			IntStream.range(1, 4).forEach(i -> sb.append(keyValues[i]).append(separator));
			String sitePrdPeriodKey = sb.substring(0, sb.length() - 2);
			List<Double> safetyStockList = CollectionUtil.getOrPutDefault(safetyStockMapWithProduct, sitePrdPeriodKey, new ArrayList<>());
			// Only items that hold a value at the container's final time contribute.
			if (item.size() > time) {
				safetyStockList.add(item.getValue(time));
			}
		}

		Map<String, Double> safetyStock = new HashMap<>();
		for (String key : safetyStockMapWithProduct.keySet()) {
			// Averages a site, product and period over replications, then sums the products into
			// site::period. Example: P1 at 10 and 20 averages 15, and with P2 at 5 the site and
			// period total 20.
			double ss = safetyStockMapWithProduct.get(key).stream().mapToDouble(s -> s).average().orElse(0);
			String[] keyValues = key.split(separator);
			String newKey = keyValues[0] + separator + keyValues[2];
			safetyStock.put(newKey, ss + safetyStock.getOrDefault(newKey, 0.0));
		}

		Map<String, Double> initialStock = new HashMap<>();
		Map<String, Double> expectedInventory = new HashMap<>();
		List<InventoryPolicy> invPolicies = new LinkedList<>();
		// Policies of every type are read here, not only the three raised ones.
		invPolicies.addAll(scenario.getPersistables(true, InventoryPolicy.class).filterExcluded());
		for (InventoryPolicy invPolicy : invPolicies) {
			IInventoryPolicyType invCustomTypeInst = (IInventoryPolicyType) invPolicy.getCustomTypeInstance();
			for (ISourceData source : invPolicy.getFlatSites()) {
				SiteData sd = (SiteData) source;
				if (!dcWithCapacity.containsKey(sd.getName())) {
					continue;
				}
				for (Product prd : invPolicy.getProducts().list()) {
					for (TimePeriod period : invPolicy.getTimePeriod().list()) {
						String key = sd.getName() + separator + period.getName();
						// The initial stock is converted into the site's unit. Summed over all
						// products and policies for the same site and period.
						initialStock.put(key, prd.convertToUnit(sd.getUnit()) * invPolicy.getInitialStock()
								+ initialStock.getOrDefault(key, 0.0));
						// Policy types other than the three keep -1, and that -1 is added into the
						// sum.
						double expectedInventoryValue = -1;
						if (invCustomTypeInst instanceof InventoryPolicyMinMax) {
							expectedInventoryValue = ((InventoryPolicyMinMax) invPolicy.getCustomTypeInstance()).getMax();
						} else if (invCustomTypeInst instanceof InventoryPolicyWithSafetyStock) {
							expectedInventoryValue = ((InventoryPolicyWithSafetyStock) invPolicy.getCustomTypeInstance()).getExpectedInventoryAmount();
						} else if (invCustomTypeInst instanceof InventoryPolicyRQ) {
							expectedInventoryValue = ((InventoryPolicyRQ) invPolicy.getCustomTypeInstance()).getR() + ((InventoryPolicyRQ) invPolicy.getCustomTypeInstance()).getQ();
						}
						// Expected inventory is summed per site and period without the unit
						// conversion applied to the initial stock.
						expectedInventory.put(key, expectedInventoryValue + expectedInventory.getOrDefault(key, 0.0));
					}
				}
			}
		}

		ArrayList<Object[]> dataRows = new ArrayList<>();
		for (String key : safetyStock.keySet()) {
			// Columns: site, period, capacity, unit name, safety stock, initial stock plus safety
			// stock, and expected inventory plus safety stock.
			Object[] dataRow = new Object[7];
			String[] keyValues = key.split(separator);
			double siteSafetyStock = safetyStock.get(key);
			dataRow[0] = keyValues[0];
			dataRow[1] = keyValues[1];
			dataRow[2] = dcWithCapacity.get(keyValues[0]).getCapacity();
			dataRow[3] = dcWithCapacity.get(keyValues[0]).getUnit().getName();
			dataRow[4] = siteSafetyStock;
			dataRow[5] = initialStock.get(key) + siteSafetyStock;
			dataRow[6] = expectedInventory.get(key) + siteSafetyStock;
			dataRows.add(dataRow);
		}
		// Rows are ordered by site name, then by period name.
		dataRows.sort(Comparator.comparing((Object[] r) -> r[0].toString()).thenComparing(r -> r[1].toString()));

		CustomTableDsl.CustomTableBuilder tableBuilder = CustomTableDsl.headers().
				header(Messages.SafetyStockExp_Site, CustomTableColumnMeta.ColumnType.STRING).
				header(Messages.SafetyStockExp_Period, CustomTableColumnMeta.ColumnType.STRING).
				header(Messages.SafetyStockExp_Capacity, CustomTableColumnMeta.ColumnType.NUMBER).
				header(Messages.SafetyStockExp_Unit, CustomTableColumnMeta.ColumnType.STRING).
				header(Messages.SafetyStockExp_Safety_Stock, CustomTableColumnMeta.ColumnType.NUMBER).
				header(Messages.SafetyStockExp_Initial_Stock, CustomTableColumnMeta.ColumnType.NUMBER).
				header(Messages.SafetyStockExp_Expected_On_hand_Inventory, CustomTableColumnMeta.ColumnType.NUMBER).
				rows().rowsList(dataRows).name("i18n-StatisticsNames_DCWithCapacity").showName();
		IStatistics stat = statsContainer.getSettings().getStatistic("i18n-StatisticsNames_DCWithCapacity");
		ChartData chartData = new ChartData(ChartType.CUSTOM_TABLE);
		chartData.setName(localizedMessages.getMessage(stat.getText()));
		chartData.setLayoutData(new LayoutData(0, 0, ExperimentManager.dashboardDefaultLayoutColumnCount, 1));
		chartData.addStatistics(stat);
		// The table is registered with the container and its statistic is switched on for
		// collection, so the chart added on the new page has data.
		statsContainer.addCustomTable(tableBuilder.create());
		statsContainer.getSettings().setCollectStatistics(stat, true);
		dashboardData.addPage(this.localizedMessages.getMessage("i18n-StatisticsNames_DCWithCapacity")).addChart(chartData);
	}

	/**
	 * Always null.
	 */
	public String getModelTime() {
		return null;
	}
}
