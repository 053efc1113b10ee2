/*
 * Runs a geographic facility allocation for a scenario, and subclasses supply the result run, the
 * main step and the flow distance. run() calls the steps in order: validate the scenario, derive a
 * child scenario, aggregate the demand of the included destinations, and cluster the demand with
 * KMeansIterative. Clustering either minimizes the site count within a maximum distance, or fixes
 * the site count and searches seed combinations of heat points, exhaustively or with a genetic
 * algorithm. It then calls runInternal and finally fillStats, which writes statistics tables. The
 * steps share state through fields (scenario, kmeans, aggregatedDemand, totalDemandByProduct,
 * clustersToNewSites, gfaRun), and setSitesStraight must run before setSDSstraight.
 */
package com.garlania.service.business.experiment.gfa;

import alx_model.DC;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.IExperiment;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.no.NetworkOptimizationData;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRowEntityTimePeriod;
import com.garlania.data.util.Pair;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.experiment.DemandAggregation;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.business.util.ThreadUtilities;
import com.garlania.service.localization.LocalizedMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.collections.map.MultiKeyMap;
import org.jetbrains.annotations.NotNull;

/**
 * 
 * Geographical Facility Allocation.
 *         
 * Class for running GFA problem.
 * 
 */


@Slf4j
public abstract class AGFAExperiment<R extends AGFARun<?>> implements IExperiment<R> {
	
	protected final ScenarioManager scenarioManager;

	/**
	 * Ceiling that nIterations returns once its running binomial count reaches it.
	 */
	protected static final int maxNIterations = 50;

	/**
	 * Included destinations, flattened out of their groups with excluded ones dropped and
	 * duplicates removed. Later steps change this list: deleteUnvaluableDestinations removes
	 * entries, and aggregateDemand sorts it by descending aggregated demand.
	 */
	protected final List<IDestinationData> destinationData;

	/**
	 * Stays the input scenario, and every SourceDestinationSourcing built here references it. The
	 * scenario field is replaced by the child created in createScenario.
	 */
	protected Scenario originalScenario;
	protected Scenario scenario;
	protected final AGFAData data;
	/**
	 * Number of new sites requested. Unless minimizeSiteNumber is set, prepareAndValidate requires
	 * it to lie between 1 and destinationData.size().
	 */
	protected final int nSitesConstr;
	/**
	 * Clustering whose clusters become sites. solveKMeans overwrites it on every call, so after a
	 * combination search runClustering reassigns it to the best result found.
	 */
	protected KMeansIterative kmeans;
	protected DemandAggregation demandAggregation;

	/**
	 * Demand per facility/product/period key, converted to the statistics product unit.
	 * KMeansIterative receives it, and its sorted key set gives the order of points.
	 */
	protected Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProduct;
	/**
	 * Total demand per destination in the statistics product unit. It is used for heat-point
	 * initialization and for sorting destinationData.
	 */
	protected Map<IDestinationData, Double> aggregatedDemand;

	/**
	 * Start time taken in prepareAndValidate, used only for the total-time log at the end of
	 * fillStats.
	 */
	protected long start;
	protected R gfaRun;

	/**
	 * fillStats adds its tables here, so it must be set before run reaches fillStats.
	 */
	protected Container statisticsContainer;
	protected NetworkOptimizationData noData;

	/**
	 * Links each final cluster to its site, either an existing centre site or a newly created DC.
	 * setSitesStraight fills it and setSDSstraight reads it.
	 */
	protected Map<Cluster, SiteData> clustersToNewSites;

	/**
	 * Used only when minimizeSiteNumber is true, where it bounds cluster reach. It also appears in
	 * the generated scenario description.
	 */
	protected double maxDistMeters;

	/**
	 * Selects the clustering mode. When true, the nSitesConstr range check is skipped and no
	 * heat-point combination search happens.
	 */
	protected boolean minimizeSiteNumber;

	protected LocalizedMessages localizedMessages;

	public AGFAExperiment(AGFAData data, ScenarioManager scenarioManager, LocalizedMessages localizedMessages) {
		this.data = data;
		this.scenarioManager = scenarioManager;
		this.localizedMessages = localizedMessages;

		originalScenario = data.getScenario();
		scenario = data.getScenario();
		
		// The cast is needed because the flattening utility is not typed to IDestinationData.
		// distinct() removes a destination that is reached through more than one group.
		destinationData = (List<IDestinationData>) PersistableUtilities.getFlatDestinationsList(new ArrayList<>(data.getValuableDestinations())).stream()
				.filter(dd -> dd.getInclusionType() != InclusionType.Exclude)
				.distinct()
				.collect(Collectors.toList());

		nSitesConstr = data.getNSitesConstr();
	}

    /**
     * Returns false, and records an error property on data, when the scenario has no time periods
     * or the requested site count is out of range. Products without a supplier only add an error
     * property; validation still returns true. For example, nSitesConstr = 5 with 3 destinations
     * fails.
     */
    private boolean prepareAndValidate() {
		log.debug("Start GFA on {}", scenario);
		start = System.currentTimeMillis();

        if (scenario.getAllPeriodsGroup().list().isEmpty()) {
			data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, Messages.GFA_ExperimentDataWarning, Messages.GFA_NotSpecifiedTimePeriodWarning, "At least one time period should be specified for the scenario."));
			log.error("Scenario ({}): At least one time period should be specified for the scenario.", scenario.getName());
			return false;
		}
		// In minimize mode the site count comes from the maximum distance, so nSitesConstr is not
		// checked.
		if (!minimizeSiteNumber) {
			if (nSitesConstr <= 0 || nSitesConstr > destinationData.size()) {
				data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, Messages.GFA_ExperimentDataWarning, Messages.GFA_PositiveNumberOfSitesWarning, "Number of sites should neither be zero nor exceed the total number of the selected destinations."));
				log.error("Scenario ({}): Number of sites should neither be zero nor exceed the total number of the selected destinations.", scenario.getName());
				return false;
			}
		}

        List<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		if (!suppliers.isEmpty()) {
			Set<Product> suppliersProducts = suppliers.stream().flatMap(s->s.getFlatProducts().stream()).collect(Collectors.toSet());
			List<Product> missingSuppliers = new ArrayList<>();
			for (Product prd: scenario.getAllProductsGroup().list()) {
				if (!suppliersProducts.contains(prd)) {
					missingSuppliers.add(prd);
				}
			}
			// The list is non-empty here, so the loop writes every product but the last followed
			// by ", ", and the last one is closed with ".".
			if (!missingSuppliers.isEmpty()) {
				StringBuilder sb = new StringBuilder();
				sb.append(Messages.AGFAExperiment_Supplier_is_not_defined_for_product).append("\n");
				for (int i = 0; i < missingSuppliers.size() - 1; i++) {
					sb.append(missingSuppliers.get(i)).append(", ");
				}
				sb.append(missingSuppliers.get(missingSuppliers.size() - 1)).append(".\n").append(Messages.AGFAExperiment_Available_products_warning);
				data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, Messages.GFA_ExperimentDataWarning + ": " + sb));
				log.debug(sb.toString());
			}
		}
		return true;
    }

    /**
     * Replaces scenario with a newly created, prepared child of the current one. Afterwards
     * getParent() refers to the source scenario, which the description quotes.
     */
    private void createScenario() {
        scenario = scenarioManager.createScenario(scenario.getName(), scenario, scenario.getType(),
				localizedMessages, scenario.getProjectId(), scenario.getOwnerUser(), true);
        scenarioManager.prepareScenario(scenario);
        scenario.setName(NameGenerator.getName(scenario, localizedMessages));
        // The discount is shown as a percentage of the to-site transport coefficient, for example
        // a coefficient of 0.8 prints 20.
        scenario.setDescription(String.format(Messages.AGFAExperiment_scenario_description,
                Messages.GFAText_GFAResultsForScenario, scenario.getParent().getName(), Messages.Text_ExperimentSettings,
                Messages.GFAText_MaxDistance, maxDistMeters,
                Messages.GFAText_nSitesConstraints, data.getNSitesConstr(),
                Messages.GFAText_isMinimiseSiteNumber, minimizeSiteNumber,
                Messages.GFAText_discountFromSuppliers, (1 - data.getToSiteTranspCoeff()) * 100,
                Messages.Label_StartDate, data.getActualStartDate(),
                Messages.Label_StopDate, data.getActualStopDate()));
    }

    /**
     * Returns false after recording an error property if aggregation throws, or if some downstream
     * and upstream facilities must be considered at once. The destinations covered by sourcing
     * priority are removed first, so DemandAggregation never sees them.
     */
    private boolean aggregateDemand() {
        long startDemAgg = System.currentTimeMillis();
		deleteUnvaluableDestinations();
		try {
			log.debug("Start demand aggregation");
			demandAggregation = new DemandAggregation(destinationData, scenario, data);
		} catch (Exception e) {
			data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, Messages.GFA_DemandAggregationWarning, e.getMessage()));
			log.error("Demand aggregation failed: {}", e.getMessage());
			return false;
		}
		// Such pairs make the aggregation unusable for clustering, so the run stops here.
		if (!demandAggregation.getDownAndUpFacilitiesConsideredAtOnce().isEmpty()) {
			String warningHeader = Messages.AGFAExperiment_Connected_groups_of_objects_warning + "\n" + Messages.AGFAExperiment_No_objects_connection_warning;
			StringBuilder warningMessage = new StringBuilder();
			for (Pair<IFacilityData, IFacilityData> pair :demandAggregation.getDownAndUpFacilitiesConsideredAtOnce()) {
				warningMessage.append(" - ").append( pair.getFirst().toString()).append(" ").append(Messages.AGFAExperiment_supplied_by).append(" ")
						.append(pair.getSecond().toString()).append("\n");
			}
			// Drops the trailing newline. The list is non-empty, so at least one line was
			// appended.
			warningMessage.replace(warningMessage.length() - 1, warningMessage.length(), "");
			data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, Messages.GFA_ExperimentDataWarning + ": " + warningHeader));
			log.debug(Messages.AGFAExperiment_Change_the_Sourcing_policies_warning);
			return false;
		}
		try {
			// Both maps convert each product into the statistics product unit, so demands of
			// different products can be summed.
			totalDemandByProduct = demandAggregation.totalDemand(product -> product.convertToUnit(data.getStatisticsSettings().getProductUnit()));
			aggregatedDemand = demandAggregation.aggregateWithCoeff(product -> product.convertToUnit(data.getStatisticsSettings().getProductUnit()));
		} catch (RuntimeException e) {
			log.debug("Demand aggregation failed: {}", e.getMessage());
			data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, Messages.GFA_ExperimentDataWarning + ": " + e.getMessage()));
			return false;
		}
		// Sorts descending by aggregated demand, treating differences within 1e-5 as equal. A
		// destination missing from aggregatedDemand counts as -1 and therefore sorts last, for
		// example after a destination with 0.
		destinationData.sort((o1, o2) -> {
			double d1 = aggregatedDemand.getOrDefault(o1, -1.0);
			double d2 = aggregatedDemand.getOrDefault(o2, -1.0);
			if (d1 > d2 + 0.00001) return -1;
			if (d1 < d2 - 0.00001) return 1;
			return 0;
		});
		log.debug("End demand aggregation, ms: {}", System.currentTimeMillis() - startDemAgg);
		return true;
    }

    /**
     * Builds and runs the clustering in one of three modes. In minimize mode the site count is
     * limited by distance. If there are no more heat points than required clusters, all heat
     * points seed one run. Otherwise a search tries subsets of heat points as seeds. Returns false
     * on any exception, and always reverts scenario modifications.
     */
    private boolean runClustering() {
		List<SiteData> existingSites = getExistingSites();
		List<SupplierData> sources = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		final KMeansInitializer initializer = new KMeansInitializer(
				aggregatedDemand, sources, existingSites,
				data.getDivider(), data.getMaxHeatLength(), nSitesConstr);
		List<InventoryPolicy> inventories = scenario.getPersistablesInclParentFilterExcluded(InventoryPolicy.class);
		// Heat points are not used in minimize mode, so a size of 0 keeps the combination search
		// off.
		int heatPointsSize = minimizeSiteNumber ? 0 : initializer.getHeatPoints().size();
		// Existing sites are also clusters, so the total is the new sites plus the existing ones.
		int requiredNumberOfClusters = nSitesConstr + existingSites.size();
		if (minimizeSiteNumber) {
			kmeans = new KMeansIterative(new ArrayList<>(totalDemandByProduct.keySet().stream().sorted().collect(Collectors.toList())),
					aggregatedDemand, totalDemandByProduct,
					maxDistMeters, sources, data.getToSiteTranspCoeff(), existingSites,
					data.getDivider(), data.getMaxHeatLength(), data.getMaxIterations());
		} else if (heatPointsSize <= requiredNumberOfClusters) {
			// subList(0, heatPointsSize) covers every heat point, because here there are no more
			// of them than clusters.
			kmeans = new KMeansIterative(new ArrayList<>(totalDemandByProduct.keySet().stream().sorted().collect(Collectors.toList())),
					aggregatedDemand, totalDemandByProduct,
					nSitesConstr, initializer.getHeatPoints().subList(0, heatPointsSize), sources, data.getToSiteTranspCoeff(), existingSites,
					data.getDivider(), data.getMaxHeatLength(), data.getMaxIterations());
		}
		// In search mode no single kmeans is built here, so the field can still be null at this
		// point.
		if (null != kmeans) {
			kmeans.setInventories(inventories);
		}
		try {
			// Modifications stay applied while k-means runs, and the finally block reverts them.
			scenario.applyModifications();

			if (null != kmeans) {
				kmeans.run();
			}

			// Searches seed subsets of size requiredNumberOfClusters among the heat points,
			// keeping the one with the lowest overallCargoDistance.
			if (!isCanceled() && !minimizeSiteNumber && heatPointsSize > requiredNumberOfClusters) {
				// For example, 6 heat points and 3 clusters give C(6,3) = 20 combinations.
				int numberOfCombinations = cappedNumberOfCombinations(heatPointsSize, requiredNumberOfClusters);
				int numberOfKMeansCalls = 0;
				KMeansIterative bestKMeans = null;
				Double bestValue = null;
				int populationSize = 20;
				// With 20 or more combinations and at least 3 clusters the genetic algorithm runs;
				// otherwise every combination is tried. For example, 6 heat points and 3 clusters
				// (20) go to the genetic algorithm, while 5 heat points and 3 clusters (10) are
				// enumerated.
				if (numberOfCombinations >= populationSize && requiredNumberOfClusters >= 3) { //At least 3 clusters are should be chosen for genetic algorithm to make sense
					//The genetic algorithm itself (params are hardcoded)
					int numOfGenerations = 50;
					// 0.3 × 20 gives an elite of 6 combinations per generation.
					int bestPickCount = (int) (populationSize * 0.3);
					double mutationProbability = 0.1;
					// The fixed seed makes the search repeat identically for identical input.
					final Random random = new Random(1337);

					// The starting population is 20 distinct combination ranks, each decoded by
					// getCombination.
					List<List<Integer>> population = getRandomCombinations(numberOfCombinations, populationSize, random,
							(index) -> getCombination(index, heatPointsSize, requiredNumberOfClusters));
					// Keyed by the sorted index list, so a combination that comes back in a later
					// generation, or in another order, reuses its earlier result instead of
					// running k-means again.
					HashMap<String, KMeansIterative> combinationHashToKMeans = new HashMap<>();

					List<Double> bestGenerationValues = new ArrayList<>();
					List<Double> averageGenerationValues = new ArrayList<>();

					for (int generation = 0; generation < numOfGenerations; generation++) {
						//Solve a k-means task for each combination in the current generation
						List<CombinationWithValue> combinationWithValues = new ArrayList<>();
						for (int i = 0; i < population.size(); i++) {
							List<Integer> combination = population.get(i);
							String combinationHash = getCombinationHash(combination);
							KMeansIterative kMeans = combinationHashToKMeans.get(combinationHash);
							if (null == kMeans) {
								numberOfKMeansCalls++;
								kMeans = solveKMeans(combination, initializer, existingSites, sources, inventories);
								// The best value is tracked over every k-means ever solved, not
								// only the final population.
								if (null == bestValue || kMeans.overallCargoDistance() < bestValue) {
									bestKMeans = kMeans;
									bestValue = bestKMeans.overallCargoDistance();
								}
								combinationHashToKMeans.put(combinationHash, kMeans);
							}
							combinationWithValues.add(new CombinationWithValue(combination, kMeans.overallCargoDistance()));
						}
						// Sorts ascending, because a lower cargo-distance is better and the first
						// six become the elite.
						combinationWithValues.sort(Comparator.comparing(CombinationWithValue::getValue));
						Double bestGenerationValue = combinationWithValues.get(0).value;
						bestGenerationValues.add(bestGenerationValue);
						final double averageGenerationValue = combinationWithValues.stream().mapToDouble(c -> c.value)
								.average().orElse(0.0);
						averageGenerationValues.add(averageGenerationValue);
						log.info("Generation #" + generation + " best = " + bestGenerationValue + ", average = " + averageGenerationValue);

						//Generate the next generation as follows:
						List<List<Integer>> elite = combinationWithValues.subList(0, bestPickCount).stream()
								.map(c -> c.combination)
								.collect(Collectors.toList());

						//Elite individuals transit into the next generation immediately
						ArrayList<List<Integer>> newPopulation = new ArrayList<>(elite);

						//Other individuals of the next generation are generated by crossover
						while (newPopulation.size() < populationSize) {
							// Picks two distinct parents from the elite by rank, for example 2 of
							// the 6 elite positions.
							List<List<Integer>> parents = getRandomCombinations(elite.size(), 2, random,
									elite::get);
							//Perform crossover
							int leftIndex = requiredNumberOfClusters / 2;
							List<Integer> leftPart = parents.get(0).subList(0, leftIndex);
							List<Integer> rightPart = parents.get(1).subList(leftIndex, requiredNumberOfClusters);
							ArrayList<Integer> childCombination = new ArrayList<>(leftPart);
							HashSet<Integer> leftPartSet = new HashSet<>(leftPart);
							for (Integer rightIndex : rightPart) {
								Integer rightIndexToUse = rightIndex;
								// Duplicates are replaced by random heat points until they are
								// unique. This always ends because heatPointsSize exceeds
								// requiredNumberOfClusters.
								while (leftPartSet.contains(rightIndexToUse)) {
									//If a collision occurs, choose a random index for this cluster instead of simple copying
									rightIndexToUse = random.nextInt(heatPointsSize);
								}
								leftPartSet.add(rightIndexToUse);
								childCombination.add(rightIndexToUse);
							}
							//Now apply mutations
							if (random.nextDouble() < mutationProbability) {
								//Choose an index for a random cluster from the set of all possible indexes
								Integer index = random.nextInt(heatPointsSize);
								// leftPartSet now holds every index in the child, so the
								// replacement never duplicates an index and the child keeps k
								// distinct seeds.
								while (leftPartSet.contains(index)) {
									//If a collision occurs, choose another index
									index = random.nextInt(heatPointsSize);
								}
								//Chose a random cluster
								//Set its index to the previously chosen index
								childCombination.set(random.nextInt(requiredNumberOfClusters), index);
							}
							newPopulation.add(childCombination);
						}
						// Each generation has exactly populationSize members: the elite plus the
						// crossover children.
						population = newPopulation;
					}
				} else {
					// Ranks 0 to numberOfCombinations - 1 cover every subset when the count is
					// below the Integer.MAX_VALUE cap.
					for (int i = 0; i < numberOfCombinations; i++) {
						List<Integer> combination = getCombination(i, heatPointsSize, requiredNumberOfClusters);
						numberOfKMeansCalls++;
						KMeansIterative kMeans = solveKMeans(combination, initializer, existingSites, sources, inventories);
						if (null == bestValue || kMeans.overallCargoDistance() < bestValue) {
							bestKMeans = kMeans;
							bestValue = bestKMeans.overallCargoDistance();
						}
					}
				}
				log.info("Number of kMeans calls: {}", numberOfKMeansCalls);
				// solveKMeans left the last solved run in kmeans, so the best one is restored
				// here.
				kmeans = bestKMeans;
			}

			if (!isCanceled()) {
				log.debug("Best res: max distance - {}, overall cargo-distance - {}", kmeans.maxDistanceBetweenDCAndCustomer(), kmeans.overallCargoDistance());
			}
		} catch (Exception e) {
			log.debug("Run clustering fail: {}", e.getMessage());
			return false;
		} finally {
			try {
				scenario.revertModifications();
			} catch (Exception e) {
				log.debug("Scenario revert fail: {}", e.getMessage());
			}
		}
		return true;
    }

    private boolean isCanceled() {
        return ThreadUtilities.isCanceled();
    }
    
	/**
	 * Each step returns early on failure or cancellation. If cancellation happens after
	 * runInternal, gfaRun is discarded so getResult returns null. Exceptions from runInternal are
	 * logged and end the run before statistics are written.
	 */
	public void run() {
	    if (!prepareAndValidate()) {
	        return;
        }
	    createScenario();
	    if (!aggregateDemand()) {
	        return;
        }
	    if (isCanceled()) {
	        return;
        }
	    if (!runClustering()) {
	        return;
        }
		if (isCanceled()) {
			return;
		}

	    try {
			runInternal();
		} catch (Exception e) {
			log.debug("Exception", e);
			return;
		}
		if (isCanceled()) {
			gfaRun = null;
			return;
		}
		fillStats();
    }

	/**
	 * @param i - the number of combination is a lexicographical order
	 * @param n - the global number of elements
	 * @param k - the number of elements to be chosen for every combination
	 * @return combination
	 */
	public List<Integer> getCombination(int i, int n, int k) {
		// Unranks the i-th k-subset of 0..n-1 in lexicographic order, with i counted from 0. For
		// each position it skips whole blocks of subsets whose count is C(n - cs, k - s). It
		// relies on the count for k - s = 0 being 1. For example, n=4, k=2, i=3: r=4, then
		// C(3,1)=3 is skipped leaving r=1, so the first element is 1 and the second is 2, giving
		// [1,2].
		ArrayList<Integer> combination = new ArrayList<>();
		int r = i + 1;
		int j = 0;
		for (int s = 1; s <= k; ++s) {
			int cs = j + 1;
			int v = cappedNumberOfCombinations(n - cs, k - s);
			while (r - v > 0) {
				r = r - v;
				cs = cs + 1;
				v = cappedNumberOfCombinations(n - cs, k - s);
			}
			combination.add(cs - 1);
			j = cs;
		}
		return combination;
	}

	/**
	 * @param overallCombinationsCount - the overall number of combinations
	 * @param numberOfCombinationsToPick - the number of combinations to pick
	 * @param random - the random number generator
	 * @param combinationProducer - the function that maps an index to a combination list
	 * @return the list of picked combinations
	 */
	private List<List<Integer>> getRandomCombinations(int overallCombinationsCount, int numberOfCombinationsToPick,
													  Random random,
													  @NotNull Function<Integer, List<Integer>> combinationProducer) {
		// If fewer indices exist than are requested, the loop below never ends. The assert checks
		// this only when assertions are enabled.
		assert overallCombinationsCount >= numberOfCombinationsToPick;
		Set<Integer> usedIndexes = new HashSet<>();
		List<List<Integer>> pickedCombinations = new ArrayList<>();
		// Rejection sampling: indices are drawn until an unused one appears, so every picked
		// combination comes from a distinct index.
		while (pickedCombinations.size() < numberOfCombinationsToPick) {
			//Select a random number from 0..(combinationsCount - 1)
			//That number shouldn't be equal to one of the numbers that have already been used
			int index = random.nextInt(overallCombinationsCount);
			while (usedIndexes.contains(index)) {
				index = random.nextInt(overallCombinationsCount);
			}
			usedIndexes.add(index);
			//Produce a corresponding cluster combination for that number and also use it
			pickedCombinations.add(combinationProducer.apply(index));
		}
		return pickedCombinations;
	}

	private KMeansIterative solveKMeans(List<Integer> combination, KMeansInitializer initializer,
										List<SiteData> existingSites, List<SupplierData> sources,
										List<InventoryPolicy> inventories) {
		// The combination holds indices into the initializer's heat-point list, and the selected
		// points become the starting centres.
		List<Point> heatPointsToUse = combination.stream()
				.map(j -> initializer.getHeatPoints().get(j))
				.collect(Collectors.toList());
		// Assigns the shared kmeans field as well as returning it, so the field always holds the
		// most recently solved run.
		kmeans = new KMeansIterative(
				new ArrayList<>(totalDemandByProduct.keySet().stream()
						.sorted().collect(Collectors.toList())),
				aggregatedDemand, totalDemandByProduct,
				nSitesConstr, heatPointsToUse, sources, data.getToSiteTranspCoeff(), existingSites,
				data.getDivider(), data.getMaxHeatLength(), data.getMaxIterations());
		kmeans.setInventories(inventories);
		kmeans.run();
		return kmeans;
	}

	/**
	 * Clamps the combination count to Integer.MAX_VALUE before the int cast, so large counts such
	 * as C(60,30) ≈ 1.18e17 do not wrap around.
	 */
	private static int cappedNumberOfCombinations(int n, int k) {
		return (int) Math.min(DemandMap.getNumberOfCombinations(n, k).doubleValue(), Integer.MAX_VALUE);
	}

	private String getCombinationHash(List<Integer> combination) {
		// Sorting makes the key independent of order, so [3,1,2] and [1,2,3] both map to "1,2,3".
		return combination.stream().sorted().map(String::valueOf).collect(Collectors.joining(","));
	}

	/**
	 * Pairs a combination with its overallCargoDistance so that a generation can be sorted by
	 * cost.
	 */
	private static class CombinationWithValue {
		List<Integer> combination;
		Double value;

		public CombinationWithValue(List<Integer> combination, Double value) {
			this.combination = combination;
			this.value = value;
		}

		public Double getValue() {
			return value;
		}
	}

	/**
	 * @return existing SiteData without the intermediate sites on paths from SD to DD and without the selected DDs.
	 */
	@NotNull
	protected List<SiteData> getExistingSites() {
		// Must be called after aggregateDemand, because it reads demandAggregation. It removes
		// sites that appear as sourcing facility keys and sites already chosen as destinations, so
		// none of them is counted both as a fixed site and as demand.
		List<SiteData> existingSites = scenario.getPersistablesInclParentFilterExcluded(SiteData.class);
		if (demandAggregation.getSourcing() != null) {
			List<IDestinationData> intermediateSites = demandAggregation.getSourcing().keySet().stream().filter(f -> f.getFacility() instanceof SiteData)
					.map(FacilityProductKey::getFacility)
					.collect(Collectors.toList());
			existingSites.removeAll(intermediateSites);
		}
		// Remove existing SiteData which is already selected in destinations list.
		existingSites.removeAll(destinationData);
		return existingSites;
	}

	protected abstract R createRun();

	/**
	 * Runs after clustering succeeds. fillStats reads gfaRun's sites and SDS list right
	 * afterwards.
	 */
	protected abstract void runInternal();

	private void addCustomTable(List<Object[]> statsRows, List<CustomTableDataRowEntityTimePeriod> timePeriods, List<Long> productIds,
					String[] colNames, boolean[] colIsNumber, String statsName) {
		// The rows are copied into a new list before being handed to the table.
		ArrayList<Object[]> statsData = new ArrayList<>(statsRows);
		CustomTableData statsTable = new CustomTableData(statsName,
				colNames,
				colIsNumber,
				statsData,
				timePeriods,
				null,
				productIds,
				false);

		statisticsContainer.addCustomTable(statsTable);
	}

	/**
	 * Adds the amount to the bucket at distStep, padding missing buckets with zeros. For example,
	 * [5] with step 3 and amount 2 becomes [5,0,0,2]; then step 0 with amount 1 gives [6,0,0,2].
	 */
	private void addToDemandByDistList(List<Double> siteDemandByDist, int distStep, double demandExpDataUnits) {
		if (siteDemandByDist.size() > distStep) {
			double curSiteDemand = siteDemandByDist.remove(distStep);
			siteDemandByDist.add(distStep, curSiteDemand + demandExpDataUnits);
		} else {
			for (int ind = siteDemandByDist.size(); ind < distStep; ind++) {
				siteDemandByDist.add(0d);
			}
			siteDemandByDist.add(demandExpDataUnits);
		}
	}

	public void interrupt() {
	}

	/**
	 * Computes C(n,k) step by step, stopping at maxNIterations. Each step's product divides
	 * exactly, so the intermediate values stay whole. For example, n=10, k=2 gives 10 then 45;
	 * with k=3 the next value is 120, so it returns 50.
	 */
	private int nIterations(int n, int k) {
		int res = 1;
		//calculating C(n, k)
		for (int j = 0; j < k; ++j) {
			res = res * (n - j) / (j + 1);
			if (res >= maxNIterations) return maxNIterations;
		}
		return res;
	}
	
	/**
	 * Bucket index for a distance, ceil(distance / step). With step 10, 25 maps to 3 and 0 maps to
	 * 0. A non-positive step returns -1, which turns off the demand-by-distance buckets.
	 */
	private int distanceStep(double distance) {
		return data.getStatsDistanceStep() > 0 ? (int) Math.ceil(distance / data.getStatsDistanceStep()) : -1;
	}

    /**
     * With sourcing priority, destinations covered by a sourcing rule are taken out of clustering.
     * setSDSstraight later gives them their fixed sourcing flows.
     */
    public void deleteUnvaluableDestinations() {
        if (data.isSourcingPriority()) {
            Set<IDestinationData> destDataWithSourcing = new HashSet<>();
            for (SourcingDataGFA sd : scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded()) {
                destDataWithSourcing.addAll(sd.getFlatDestination());
            }
            destinationData.removeAll(destDataWithSourcing);
        }
    }

	/**
	 * Returns the supplier nearest to the site among those offering the product, or null if none
	 * does. A distance error counts as infinite, so that supplier can never be chosen.
	 */
	protected SupplierData getClosest(SiteData site, Product prd, List<SupplierData> sources) {
		SupplierData closestSD = null;
		double minDistance = Double.POSITIVE_INFINITY;
		for (SupplierData sd : sources) {
			if (!sd.getFlatProducts().contains(prd)) continue;
			double d = Double.POSITIVE_INFINITY;
			try {
				d = DistanceUtils.distance(sd, site);
			}catch(Exception e) {
				log.error(e.getMessage());
			}
			if (d < minDistance) {
				minDistance = d;
				closestSD = sd;
			}
		}
		return closestSD;
	}

	/**
	 * Null until a subclass sets gfaRun, and also after cancellation or a failure in fillStats or
	 * setSDSstraight.
	 */
	@Override
	public R getResult() {
		return gfaRun;
	}

    /**
     * Builds four tables (new sites, flow details, demand by distance per site and overall, and
     * distance by demand decile) while scenario modifications are applied. Any exception records
     * an error property and discards gfaRun.
     */
    private void fillStats() {
        try {
            scenario.applyModifications();
			log.debug("Start saving results");
			long startSaving = System.currentTimeMillis();

			List<Object[]> flowsDetailsRows = new ArrayList<>();
			List<Object[]> distByDemandRows = new ArrayList<>();
			List<Object[]> demandByDistRows = new ArrayList<>();
			List<Object[]> totalDemandByDistRows = new ArrayList<>();

			Map<ISourceData, TreeMap<Integer, Double>> demandDistMap = new HashMap<>();
			Map<ISourceData, Double> totalDemandExpDataUnits = new HashMap<>();

			Map<ISourceData, List<Double>> demandByDistStep = new HashMap<>();

			List<Long> productIds = new ArrayList<>();
			data.getStatisticsSettings().getProductUnit();

	        List<SiteData> existingSites = getExistingSites();
			List<SiteData> allSites = new ArrayList<>();
			// Both the new sites and the existing sites are listed and used as origins for the
			// distance statistics.
			allSites.addAll(gfaRun.getSites());
			allSites.addAll(existingSites);

			ArrayList<Object[]> statsData = new ArrayList<>();
			String[] cNames = {Messages.GFA_Name,  Messages.GFA_Latitude,  Messages.GFA_Longitude};
			boolean[] isN = {false, true, true};
	
			for(SiteData sd: allSites) {
				Object[] newSiteRow = {sd.getName(), sd.getLocation().getLatitude(), sd.getLocation().getLongitude()};
				statsData.add(newSiteRow);
			}
	
			CustomTableData ctd = new CustomTableData("i18n-StatisticsNames_GFANewSites",
					cNames,
					isN,
					statsData,
					null,
					null,
					null,
					false
					);
	
			statisticsContainer.addCustomTable(ctd);
			
			// Gives each distinct period of the flows a single row entity, which the flow rows
			// then share.
			Map<Long, CustomTableDataRowEntityTimePeriod> periodIdToCustomTableDataRowEntityTimePeriod = gfaRun.getSDSList().stream().map(SourceDestinationSourcing::getPeriod).distinct()
					.map(p -> Map.entry(p.getId(), new CustomTableDataRowEntityTimePeriod(p.getStartDate(), p.getEndDate())))
					.collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

			ArrayList<CustomTableDataRowEntityTimePeriod> timePeriods = new ArrayList<>();
	
			for(SourceDestinationSourcing sds: gfaRun.getSDSList()) {
				ISourceData sd = sds.getSource();
				IDestinationData dd = sds.getDestination();
				Product prd = sds.getProduct();
				double demandExpDataUnits = sds.getSourcingAmount();
	
				// Written as !(x > 0), which skips both zero and NaN amounts.
				if(!(demandExpDataUnits > 0)) continue;
				double dist = getDistance(sds, sd, dd, prd);
				double distExpDataUnits = scenario.getUnitConverter().convertFromKM(dist, data.getStatisticsSettings().getDistanceUnit());
				// The supplier discount applies only to supplier→site legs. For example, amount 4
				// over 10 units with coefficient 0.8 gives a cost of 32.
				double transpCoeff = (sd instanceof SupplierData && dd instanceof SiteData)? data.getToSiteTranspCoeff() : 1d;
	
				Object[] flowRow = { sds.getSource().getName(),  dd.getName(),  prd.getName(), sds.getPeriod().toString(), demandExpDataUnits, distExpDataUnits, demandExpDataUnits * distExpDataUnits * transpCoeff};
				productIds.add(prd.getId());
				flowsDetailsRows.add(flowRow);
				// timePeriods and productIds are kept parallel to flowsDetailsRows, one entry per
				// row.
				timePeriods.add(periodIdToCustomTableDataRowEntityTimePeriod.get(sds.getPeriod().getId()));
		
				// Only flows leaving a site count toward the distance statistics.
				if (allSites.contains(sd)) {
					totalDemandExpDataUnits.put(sd, totalDemandExpDataUnits.getOrDefault(sd, 0d) + demandExpDataUnits);
					TreeMap<Integer, Double> demandMap = demandDistMap.computeIfAbsent(sd, k -> new TreeMap<>());
					List<Double> siteDemandByDist = demandByDistStep.computeIfAbsent(sd, k -> new ArrayList<>());
		
					Map<Product, Double> siteDemand = new HashMap<>();
					double totalSiteProductDemand = siteDemand.getOrDefault(prd, 0d);
					siteDemand.put(prd, totalSiteProductDemand + demandExpDataUnits);
		
					// Exact distances are rounded up to whole units, so 12.3 counts at 13. The
					// TreeMap keeps them ascending for the decile pass.
					demandMap.put((int) Math.ceil(distExpDataUnits), demandMap.getOrDefault((int) Math.ceil(distExpDataUnits), 0d) + demandExpDataUnits);
					int distStep = distanceStep(distExpDataUnits);
					if (distStep >= 0) {
						addToDemandByDistList(siteDemandByDist, distStep, demandExpDataUnits);
					}
				}
			}
			String[] colNames = {
					Messages.TableManager_From,
					Messages.TableManager_To,
					Messages.Text_Product,
					Messages.Text_Period,
					MessageFormat.format("{0}, {1}", Messages.GFA_Flow, data.getStatisticsSettings().getProductUnit()),
					MessageFormat.format("{0}, {1}", Messages.GFA_GeodesicDistance, data.getStatisticsSettings().getDistanceUnit()),
					MessageFormat.format("{0}, {1} * {2}", Messages.GFA_FlowCostEstimation, data.getStatisticsSettings().getProductUnit(), data.getStatisticsSettings().getDistanceUnit())
			};
	
            boolean[] colsIsNumber = {false, false, false, false, true, true, true};

            addCustomTable(flowsDetailsRows, timePeriods, productIds, colNames, colsIsNumber, "i18n-StatisticsNames_FlowsDetails");
	
	
	
			List<Double> totalDemandWithinDist = new ArrayList<>();
			double totalDemand = 0;
			// For each site, emits cumulative demand and its share of the site total at each step.
			// For example, buckets [5,0,5] with total 10 give 50%, 50%, 100%.
			for(ISourceData sd: demandByDistStep.keySet()) {
				String siteName = sd.getName();
			
				double demandWithinDistance = 0d;
				double totalSiteDemand = totalDemandExpDataUnits.get(sd);
				List<Double> siteDemandByDist = demandByDistStep.get(sd);
				for(int distStep = 0; distStep < siteDemandByDist.size(); distStep++) {
					double distance = distStep * data.getStatsDistanceStep();
					double demandOnDistance = siteDemandByDist.get(distStep);
					demandWithinDistance += demandOnDistance;
					totalDemand += demandOnDistance;
					demandByDistRows.add(new Object[] {siteName, distance, demandWithinDistance * 100 / totalSiteDemand, demandWithinDistance});
					
					// Also accumulates every site's buckets into network-wide totals.
					addToDemandByDistList(totalDemandWithinDist, distStep, demandOnDistance);
				}
			}
			
			double demandWithinDistance = 0;
			// Same cumulative pass over all sites, as a share of totalDemand.
			for(int distStep = 0; distStep < totalDemandWithinDist.size(); distStep++) {
				double distance = distStep * data.getStatsDistanceStep();
	
				demandWithinDistance += totalDemandWithinDist.get(distStep);
				totalDemandByDistRows.add(new Object[] {distance, demandWithinDistance * 100 / totalDemand, demandWithinDistance});
			}
			String distanceToSiteColName = MessageFormat.format("{0}, {1}",Messages.GFA_GeodesicDistanceToSite, data.getStatisticsSettings().getDistanceUnit());
			String demandColName = MessageFormat.format("{0}, {1}", Messages.GFA_Demand, data.getStatisticsSettings().getProductUnit());
		    String[] demandByDistNames = {Messages.GFA_Site,
						distanceToSiteColName,
						Messages.GFA_DemandPercent,
						demandColName
		    	};
		    
		    boolean[] demandByDistIsN = {false, true, true, true};
	
		    addCustomTable(demandByDistRows, null, null, demandByDistNames, demandByDistIsN, "i18n-StatisticsNames_GFADemandByDistance");
		    
		    String[] totalDemandByDistNames = {distanceToSiteColName,
						Messages.GFA_DemandPercent,
						demandColName
		    	};
		    
		    boolean[] totalDemandByDistIsN = {true, true, true};
		    addCustomTable(totalDemandByDistRows, null, null, totalDemandByDistNames, totalDemandByDistIsN, "i18n-StatisticsNames_GFATotalDemandByDistance");
	
			int nPercentiles = 10;
	
			// For each site, walks distances in ascending order with running demand and emits one
			// row per decile reached. For example, with a total of 100, 30 at distance 5 and 70 at
			// distance 9, the rows are 10–30% at 5 and 40–100% at 9.
			for(ISourceData sd: demandDistMap.keySet()) {
				String siteName = sd.getName();
	
				double totalSiteDemand = totalDemandExpDataUnits.get(sd);
				TreeMap<Integer, Double> siteDemandDist = demandDistMap.get(sd);
				double aggregatedDemand = 0;
				int index = 0;
				for(Integer dist: new ArrayList<>(siteDemandDist.keySet())) {
					// On the last distance every remaining decile is emitted, even if rounding
					// left the running sum just below the total.
					boolean isLast = dist.equals( new ArrayList<>(siteDemandDist.keySet()).get(new ArrayList<>(siteDemandDist.keySet()).size() - 1));
					aggregatedDemand += siteDemandDist.get(dist);
					while(index < nPercentiles) {
						double percentileDemand =  (double)(index + 1) / nPercentiles * totalSiteDemand;
						if(aggregatedDemand >= percentileDemand || isLast) {
							distByDemandRows.add(new Object[] {siteName, (index + 1) * 10, percentileDemand, dist});
							index++;
						}else {
							break;
						}
					}
				}
			}
			String[] distByDemandNames = {Messages.GFA_Site,  Messages.GFA_DemandPercent, demandColName, distanceToSiteColName};
			boolean[] distByDemandIsN = {false, true, true, true};
		    addCustomTable(distByDemandRows, null, null, distByDemandNames, distByDemandIsN, "i18n-StatisticsNames_GFADistanceByDemand");
	
			log.debug("End saving results, ms: {}", System.currentTimeMillis() - startSaving);
			log.debug("GFA total time, ms: {}", System.currentTimeMillis() - start);
		} catch (Exception e) {
			log.debug("Fill statistics failed: {}", e.getMessage());
			data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, e));
			gfaRun = null;
		} finally {
			try {
				scenario.revertModifications();
			} catch (Exception e) {
				log.debug("Scenario revert modification failed: {}", e.getMessage());
			}
		}
    }

	/**
	 * Creates new sites on centroids of clusters
	 *
	 * @param run Resulted run of the GFA method
	 */
	protected void setSitesStraight(R run) {
		// Clusters centred on an existing site reuse that site; any other cluster gets a new DC at
		// its centroid, added to the run with its own location. The first new DC is named
		// "<prefix> <label>" and later ones add a number from 2. dcIndex counts only the new DCs.
		clustersToNewSites = new HashMap<>();
		String translatedGFADCLabel = localizedMessages.getMessage(Messages.GFA_DC_Label);
		String translatedDCLabel = localizedMessages.getMessage(Messages.GFA_Label);
		int gfaIndex = NameGenerator.getGFAIndex(scenario, translatedDCLabel);
		// A GFA index of 1 or more is appended to the label, so repeated GFA runs in one scenario
		// produce distinct site names.
		String sitePrefix = (gfaIndex < 1) ? translatedDCLabel : MessageFormat.format("{0}{1}", translatedDCLabel, gfaIndex);
		int dcIndex = 0;
		for (Cluster cluster : kmeans.getClusters()) {
			SiteData siteData;
			if (cluster.getCenterSite() != null) {
				siteData = cluster.getCenterSite();
			} else {
				Point dcPoint = cluster.getCenter();
				String siteName = dcIndex == 0 ? MessageFormat.format("{0} {1}", sitePrefix, translatedGFADCLabel) : MessageFormat.format("{0} {1} {2}", sitePrefix, translatedGFADCLabel, dcIndex + 1);
				Location location = new Location(null, dcPoint.getLatitude(), dcPoint.getLongitude());
				location.setName(siteName + " " + localizedMessages.getMessage(Messages.NameGenerator_location));
				run.addLocation(location);
				siteData = new DCData(DC.class, null);
				siteData.setName(siteName);
				siteData.setLocation(location);
				siteData.setInclusionType(InclusionType.Consider);
				siteData.setInitiallyOpened(true);
				siteData.setIcon(run.getNewSiteIcon());

				run.addSite(siteData);
				dcIndex++;
			}
			clustersToNewSites.put(cluster, siteData);
		}
	}

	/**
	 * Creates source-destination-sourcing connecting new sites with their respective source-destination pairs
	 *
	 * @param run Resulted run of the GFA method
	 */
	protected void setSDSstraight(R run) {
		// Adds three groups of flows. First come site→destination flows for each clustered key.
		// Next are supplier→site flows from the closest supplier, carrying the site's summed
		// demand per product and period. Last are fixed sourcing flows for destinations outside
		// clustering that are not already covered. Any failure records an error, nulls gfaRun and
		// rethrows.
		try{
			scenario.applyModifications();
			MultiKeyMap sourceDestinationExists = new MultiKeyMap();
			Map<FacilityProductKey<IDestinationData>, Double> newSitesDemand = new HashMap<>();
			for (int dcIndex = 0; dcIndex < kmeans.getClusters().size(); dcIndex++) {
				Cluster cluster = kmeans.getClusters().get(dcIndex);
				for (FacilityProductKey<IDestinationData> fpk : cluster.getFpKeys()) {
					// Keys of facilities not among the clustered destinations, such as existing
					// sites, get no site flow.
					if (!destinationData.contains(fpk.getFacility())) continue;
					double demandPcs = kmeans.totalDemandByProduct.get(fpk);

					if (!(demandPcs > 0)) continue;
					SiteData sd = clustersToNewSites.get(cluster);

					// The key's product group is expected to hold one product, and the first one
					// is used.
					Product prd = (Product) fpk.getProduct().list().get(0);
					TimePeriod tp = (TimePeriod) fpk.getPeriod();
					try {
						sourceDestinationExists.put(sd, fpk.getFacility(), prd, tp, true);
						run.addSDS(new SourceDestinationSourcing(sd, fpk.getFacility(), demandPcs, prd, tp, originalScenario));
					} catch (ClassCastException e) {
						log.error(e.getMessage(), e);
					}
					// Sums the demand served by each site per product and period, which becomes
					// its inbound supplier flow.
					FacilityProductKey<IDestinationData> siteFPK = new FacilityProductKey<>(sd, prd, tp);
					double siteDemand = newSitesDemand.getOrDefault(siteFPK, 0D);
					newSitesDemand.put(siteFPK, siteDemand + demandPcs);
				}
			}

			Map<FacilityProductKey<IDestinationData>, SupplierData> sitePrdToSupp = new HashMap<>();
			List<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
			for (SiteData sd : clustersToNewSites.values()) {
				for (Product prd : scenario.getAllProductsGroup().list()) {
					// The key has a null period, because the closest supplier depends only on site
					// and product. The lookup below uses the same null period.
					FacilityProductKey<IDestinationData> fpk = new FacilityProductKey<>(sd, prd, null);
					SupplierData siteSupplier = getClosest(sd, prd, suppliers);
					sitePrdToSupp.put(fpk, siteSupplier);
				}
			}

			for (Map.Entry<FacilityProductKey<IDestinationData>, Double> sitePrdDemand : newSitesDemand.entrySet()) {
				FacilityProductKey<IDestinationData> fpk = sitePrdDemand.getKey();
				SupplierData supplier = sitePrdToSupp.get(new FacilityProductKey<>((IDestinationData) fpk.getFacility(), fpk.getProduct(), null));
				if (supplier != null) {
					sourceDestinationExists.put(supplier, fpk.getFacility(), fpk.getProduct(), fpk.getPeriod(), true);
					run.addSDS(new SourceDestinationSourcing(supplier, fpk.getFacility(), sitePrdDemand.getValue(), (Product) fpk.getProduct(), (TimePeriod) fpk.getPeriod(), originalScenario));
				}
			}

			// Demand for fixed sourcing is computed over all customers and sites, not only the
			// clustered destinations.
			List<IDestinationData> allDestinations = scenario.getAllCustomersGroup().getDestinations();
			allDestinations.addAll(scenario.getAllSitesGroup().getDestinations());

			DemandAggregation da = new DemandAggregation(allDestinations, scenario, data);
			for (SourcingDataGFA sdGFA : scenario.getPersistablesInclParentFilterExcluded(SourcingDataGFA.class)) {
				if (sdGFA.getSource().isExcluded()) continue;
				for (IDestinationData dd : sdGFA.getFlatDestination()) {
					if (destinationData.contains(dd) || dd.isExcluded()) continue;
					for (Product p : sdGFA.getProduct().list()) {
						for (TimePeriod tp : sdGFA.getTimePeriod().list()) {
							// Skips source/destination/product/period combinations already created
							// above, so no flow is added twice.
							if (!sourceDestinationExists.containsKey(sdGFA.getSource(), dd, p, tp)) {
								run.addSDS(new SourceDestinationSourcing(sdGFA.getSource(), dd, da.totalDemand(dd, p, tp), p, tp, originalScenario));
							}
						}
					}
				}
			}
		}catch(Exception e) {
			log.debug("Set sds destinations failed {}", e.getMessage());
			data.setProperty(RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS, e));
			gfaRun = null;
			// Rethrows so the caller sees the failure. run() catches exceptions from runInternal
			// and stops before fillStats.
			throw new IllegalStateException(e);
		}finally {
			try {
				scenario.revertModifications();
			} catch (Exception e) {
				log.debug("Revert modification failed: {}", e.getMessage());
			}
		}
	}

	/**
	 * Must return kilometres, because fillStats converts the result with convertFromKM.
	 */
	protected abstract double getDistance(SourceDestinationSourcing sds, ISourceData sd, IDestinationData dd, Product prd);
}
