/*
 * Runs a GFA experiment and then refines its result with network optimization over roads.
 * runInternal first calls runNO. runNO fills a temporary run with the straight-line sites and SDS,
 * converts it into an NO scenario, solves that scenario and copies the optimized sites and SDS
 * into gfaRun. Cancellation, an exception or an ERROR, NO_SOLUTION or INTERRUPTED status sets
 * gfaRun to null. If gfaRun is still set and the clustering mode is OPTIMIZE_AFTER_DEFINING_SITES,
 * runReclasterization runs iterative k-means again over the existing and generated sites. It
 * fetches road distances through gisDataInitializer first. noData is assigned by runNO and later
 * read by reclustering and getDistance.
 */
package com.garlania.service.business.experiment.gfa;

import com.garlania.data.PersistableList;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.gfa.ClusteringMode;
import com.garlania.data.experiment.gfa.GFAWithRoadsData;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptResultStatus;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.no.ProblemDefinitionType;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.util.ScenarioUtilities;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.Point;
import com.garlania.service.business.experiment.convert.gfa.ResultConverterGFAtoNOforGFAByRoads;
import com.garlania.service.business.experiment.no.NOExperiment;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.business.util.ThreadUtilities;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Slf4j
public class GFAWithRoadsExperiment extends AGFAExperiment<GFAWithRoadsRun> {
	private static final Logger LOGGER = LoggerFactory.getLogger(GFAWithRoadsExperiment.class);
	private final ExperimentManager experimentManager;
	private final ProjectUnitManager projectUnitManager;
	private final LocalizedMessages localizedMessages;
	private final ALXOnlineRouteProvider alxOnlineRouteProvider;
	private final BusinessConfiguration businessConfiguration;
	private final TableManager tableManager;
	private final PersistableManager persistableManager;
	private final String initializedUsername;
    /**
     * Built inside runNO and kept here so that interrupt can pass the interruption on to the
     * running network optimization.
     */
    private NOExperiment exp;
    /**
     * Called with experiment data and a map from each origin location to the destination locations
     * it needs distances for, both before NO and before reclustering.
     */
    private BiConsumer<IExperimentData, Map<Location, Set<Location>>> gisDataInitializer;
    
	public GFAWithRoadsExperiment(GFAWithRoadsData data, ScenarioManager scenarioManager, ExperimentManager experimentManager,
			ProjectUnitManager projectUnitManager, LocalizedMessages localizedMessages,
			ALXOnlineRouteProvider alxOnlineRouteProvider, BusinessConfiguration businessConfiguration,
			TableManager tableManager, PersistableManager persistableManager, String initializedUsername,
			BiConsumer<IExperimentData, Map<Location, Set<Location>>> gisDataInitializer) {
		super(data, scenarioManager, localizedMessages);
		this.experimentManager = experimentManager;
		this.projectUnitManager = projectUnitManager;
		this.localizedMessages = localizedMessages;
		this.alxOnlineRouteProvider = alxOnlineRouteProvider;
		this.businessConfiguration = businessConfiguration;
		this.tableManager = tableManager;
		this.persistableManager = persistableManager;
		// Inherited settings that are fixed for this experiment type, whatever the data says.
		this.minimizeSiteNumber = false;
		this.maxDistMeters = 0;
		this.initializedUsername = initializedUsername;
		this.gisDataInitializer = gisDataInitializer;
	}


	@Override
	protected void runInternal() {
		// runNO must come first because it assigns noData and may null gfaRun, and reclustering
		// needs both noData and a non-null gfaRun.
		runNO();
				
		if(data instanceof GFAWithRoadsData gfaWithRoadsData) {
			if(gfaRun != null && ClusteringMode.OPTIMIZE_AFTER_DEFINING_SITES == gfaWithRoadsData.getClusteringMode())
				runReclasterization();
		}
	}

	private void runReclasterization() {
		// Existing sites come first, then generated ones. The combined list serves both as the
		// candidate sites and as the starting heat points for k-means.
		List<SiteData> existingSites = getExistingSites();
		List<SiteData> generatedSites = gfaRun.getSites();
		ArrayList<SiteData> allSites = new ArrayList<>();
		allSites.addAll(existingSites);
		allSites.addAll(generatedSites);
		
		// Sorting gives the demand keys a fixed order that does not depend on hash map iteration.
		List<FacilityProductKey<IDestinationData>> demandPointsList = totalDemandByProduct.keySet().stream().sorted().collect(Collectors.toList());
		Set<Location> demandPointsLocations = demandPointsList.stream().map(p -> p.getFacility().getLocation()).collect(Collectors.toSet());
        Map<Location, Set<Location>> toDownload = new HashMap<>();
        // Every site maps to the same shared set of demand locations, so distances are requested
        // for each site and customer pair. This is done before k-means is built and run.
        allSites.forEach(site -> toDownload.put(site.getLocation(), demandPointsLocations));        
        gisDataInitializer.accept(noData, toDownload);

		List<Point> heatPoints = allSites.stream().map(Point::new).collect(Collectors.toList());
		PersistableList<SupplierData> sources = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		kmeans = new KMeansIterative(demandPointsList, aggregatedDemand, totalDemandByProduct, 0, heatPoints, sources, data.getToSiteTranspCoeff(), allSites, data.getDivider(), data.getMaxHeatLength(), data.getMaxIterations());
		
		// Data of any other type falls back to false, so the route filter below is skipped.
		boolean ignoreNotRealRoutes = data instanceof GFAWithRoadsData gfaWithRoadsData ? gfaWithRoadsData.isIgnoreNotRealRoutes() : false;
		kmeans.setAlxOnlineRouteProvider(alxOnlineRouteProvider);
		kmeans.setInventories(scenario.getPersistablesInclParentFilterExcluded(InventoryPolicy.class));
		kmeans.setIgnoreNotRealRoutes(ignoreNotRealRoutes);
		kmeans.run();
		
		// clear SDS, since previous (from clusterization) SDS are not updated
		gfaRun.setSDSList(new ArrayList<>());
		
		// Inherited helpers rebuild gfaRun's sites and SDS after k-means. The SDS list was emptied
		// just before, so entries from the earlier clustering do not remain.
		setSitesStraight(gfaRun);
		setSDSstraight(gfaRun);
		
		// When ignoreNotRealRoutes is set, any SDS whose source-to-destination distance type from
		// the route provider equals 1 is dropped. The rest keep their order.
		if(ignoreNotRealRoutes)
			gfaRun.setSDSList(gfaRun.getSDSList().stream()
				.filter(sds -> alxOnlineRouteProvider.getDistanceType(
						sds.getSource().getLocation().getLatitude(), sds.getSource().getLocation().getLongitude(), 
						sds.getDestination().getLocation().getLatitude(), sds.getDestination().getLocation().getLongitude(), false) != 1)
				.toList()); // remove all not real routes
	}

	/**
	 * Turns the NO result sites into GFA output. Sites already present in this experiment's
	 * scenario are removed, so only the new ones remain. Each remaining site and its location are
	 * detached from their scenario, and the site is marked initially opened. The locations list
	 * follows the same order as the sites.
	 */
	private void setSitesNonStraight(NetworkOptimizationResult result, GFAWithRoadsRun run) {
		List<SiteData> sites = result.getSiteData();
		sites.removeAll(scenario.getPersistablesInclParentFilterExcluded(SiteData.class)); //remove existing sites
		for(SiteData site : sites) {
			site.setScenario(null);
			site.getLocation().setScenario(null);
			site.setInitiallyOpened(true);
		}
		run.setSites(sites);
		run.setLocations(sites.stream().map(FacilityData::getLocation).collect(Collectors.toList()));
	}

	/**
	 * Drops any SDS whose source is a supplier found in the NO scenario but not in this
	 * experiment's scenario. When there is no such supplier, the result's list is used as it is.
	 */
	private void setSDSnonStraight(NetworkOptimizationResult result, GFAWithRoadsRun run) {
		List<SupplierData> auxSupp = result.getExperimentData().getScenario().getPersistablesInclParentFilterExcluded(SupplierData.class);
		auxSupp.removeAll(scenario.getPersistablesInclParentFilterExcluded(SupplierData.class));
		if(auxSupp.isEmpty())
			run.setSDSList(result.getSdsList());
		else {
			run.setSDSList(result.getSdsList().stream().filter(sds -> !auxSupp.contains(sds.getSource())).collect(Collectors.toList()));
		}
	}
	
    @Override
    public void interrupt() {
        // exp exists only after runNO has created it, so until then this does nothing.
        if (exp != null) {
            exp.interrupt();
        }
    }
    
     
	/**
	 * if sourcing has priority, removes the destinations covered by GFA sourcing data
	 */
	@Override
	public void deleteUnvaluableDestinations() {
		if(data.isSourcingPriority()) {
			Set<IDestinationData> destDataWithSourcing = new HashSet<>();
			for(SourcingDataGFA sd : scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded())
				destDataWithSourcing.addAll(sd.getFlatDestination());
			// Any destination listed in the flat destinations of a non-excluded SourcingDataGFA is
			// removed. The set collapses destinations shared by several records.
			destinationData.removeAll(destDataWithSourcing);
		}
	}
	
	@Override
	public GFAWithRoadsRun getResult() {
		// Null when runNO was canceled, its optimization ended without success, or it threw.
		return gfaRun;
	}

	/**
	 * Same map shape as in reclustering, but the sites come from the NO scenario instead of
	 * gfaRun.
	 */
	private Map<Location, Set<Location>> getDistancesToDownloadForNOClusterCalculation(Scenario noScenario) {
        PersistableList<SiteData> allSites = noScenario.getPersistablesInclParentFilterExcluded(SiteData.class);
        Set<Location> demandPointsLocations = totalDemandByProduct.keySet().stream().map(p -> p.getFacility().getLocation()).collect(Collectors.toSet());
        Map<Location, Set<Location>> toDownload = new HashMap<>();
        allSites.forEach(site -> toDownload.put(site.getLocation(), demandPointsLocations));        
		return toDownload;
	}
      
    /**
     * runs network optimization on a scenario built from the straight-line result and takes its sites and sds
     */
    private void runNO() {
        // construct temporary run, to get new sites and sds
        GFAWithRoadsRun auxRun = new GFAWithRoadsRun((GFAWithRoadsData) data, statisticsContainer);
        auxRun.setName(NameGenerator.getName(auxRun, localizedMessages));
		// auxRun only feeds the converter; the optimized result is written into gfaRun, not
		// auxRun.
		setSitesStraight(auxRun);
		setSDSstraight(auxRun);
        // set auxRun to Scenario
        LOGGER.debug("Start creating NO scenario");
        ClusteringMode clusteringMode = ((GFAWithRoadsData)data).getClusteringMode(); 
        ResultConverterGFAtoNOforGFAByRoads resultsConverter = new ResultConverterGFAtoNOforGFAByRoads(projectUnitManager, auxRun, ScenarioType.NO, localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager, clusteringMode);
        // Cancellation is checked here and again after NO runs. A canceled thread leaves gfaRun
        // null, which also skips reclustering in runInternal.
        if(ThreadUtilities.isCanceled()) {
        	gfaRun = null;
        	return;
        }
        try {
            Scenario noScenario = resultsConverter.getScenario(false, false, localizedMessages);
            LOGGER.debug("NO scenario is created");
            // perform NO
            noData = experimentManager.createDefaultNORunConfiguration(noScenario, localizedMessages);
            noData.setUseBigM(ProblemDefinitionType.INDICATOR);
            noData.setIgnoreNotRealRoutes(((GFAWithRoadsData)data).isIgnoreNotRealRoutes());
            noData.setTimeLimit(((GFAWithRoadsData)data).getTimeLimit());
            // Only one solution is requested, so results.get(0) below is the single solution.
            noData.setNBest(1);
            noData.getStatisticsSettings().setProductUnit(data.getStatisticsSettings().getProductUnit());
            noData.setId(data.getId());
            exp = new NOExperiment(noData, alxOnlineRouteProvider, projectUnitManager, experimentManager, localizedMessages, initializedUsername);
            OptimizationRun noRun = new OptimizationRun(Messages.Text_Result, noData);
            exp.setRun(noRun);
            LOGGER.debug("NO is initialized");
            // Distances from NO scenario sites to demand points are fetched in advance only in
            // OPTIMIZE_WHILE_DEFINING_SITES mode; other modes pass null.
            exp.run(gisDataInitializer, ClusteringMode.OPTIMIZE_WHILE_DEFINING_SITES == clusteringMode ? getDistancesToDownloadForNOClusterCalculation(noScenario) : null);
        	if(ThreadUtilities.isCanceled()) {
        		gfaRun = null;
        		return;
        	}
            // SUCCESS copies sites and SDS into gfaRun. ERROR and NO_SOLUTION null it and log a
            // debug message, and INTERRUPTED nulls it silently. Any other status leaves gfaRun as
            // it was.
            if (OptResultStatus.SUCCESS.equals(exp.getOptimizationRun().getExperimentData().getOptResult())) {
                NetworkOptimizationResult result = (NetworkOptimizationResult) exp.getOptimizationRun().getResults().get(0);
                // Sites are copied before SDS. Both helpers write into gfaRun, so it must be
                // non-null at this point.
                setSitesNonStraight(result, gfaRun);
                setSDSnonStraight(result, gfaRun);
                LOGGER.debug("NO is completed");
            } else if (OptResultStatus.ERROR.equals(exp.getOptimizationRun().getExperimentData().getOptResult())) {
            	gfaRun = null;
                LOGGER.debug("CPLEX terminated abnormally. Please check the log file.");
            } else if (OptResultStatus.NO_SOLUTION.equals(exp.getOptimizationRun().getExperimentData().getOptResult())) {
            	gfaRun = null;
                LOGGER.debug("No solution was found within " + ((int)noData.getTimeLimit())
                        + " sec. Please consider increasing time limit.");
            } else if (OptResultStatus.INTERRUPTED.equals(exp.getOptimizationRun().getExperimentData().getOptResult())){
            	gfaRun = null;
            }
        } catch (Exception e) {
            // Exceptions are logged as errors, and the result is nulled as for other failures.
            LOGGER.error("Exception", e);
            gfaRun = null;
        }
    }

	@Override
	protected double getDistance(SourceDestinationSourcing sds, ISourceData sd, IDestinationData dd, Product prd) {
		// Returns the road distance in km along the expected path in the NO scenario for the SDS
		// period. It reads noData, so it only works after runNO has assigned it.
		return ScenarioUtilities.getExpectedPath(	noData.getScenario(), alxOnlineRouteProvider, sd, dd, prd, sds.getPeriod())
				.calculateExpectedTravelDistanceKM(alxOnlineRouteProvider, sd, dd);
	}

	@Override
	protected GFAWithRoadsRun createRun() {
		// Uses the experiment's statisticsContainer, like the auxiliary run in runNO.
		return new GFAWithRoadsRun((GFAWithRoadsData) data, statisticsContainer);
	}

	/**
	 * Adopts an outside run together with its statistics container, so runs created afterwards
	 * share that container.
	 */
	public void setRun(GFAWithRoadsRun run) {
		gfaRun = run;
		statisticsContainer = run.getStatisticsContainer();
	}
	
	

}
