/*
 * Builds map data for an experiment run by choosing a GIS data provider that matches the run's
 * runtime type and handing it to a caller-supplied extractor. Each extract method first looks the
 * run up by rcId through RunManager. When connections are requested, it resolves the run's
 * scenario before any provider is built. It then calls generateData with the filter and returns
 * whatever the extractor pulls from the provider. The compare-table variant also records which
 * iterations each labelled facility appears in. The two getConnectionGenerator overloads build
 * connection generators instead, one from a prepared scenario and one from a run plus a result
 * index.
 */
package com.garlania.service.business.map;

import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.IOptimizationResultDataSource;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.variation.AVariationRun;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.Pair;
import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.api.map.MapMode;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.gis.connections.generation.result.AConnectionGeneratorResult;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultComparison;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultCostToServe;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultGFA;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultGFAWithRoads;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultLastMileOptimization;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultNO;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultRiskAnalysis;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultSafetyStock;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultSimulation;
import com.garlania.service.business.gis.connections.generation.result.ConnectionGeneratorResultVariation;
import com.garlania.service.business.gis.connections.generation.scenario.AConnectionGeneratorScenario;
import com.garlania.service.business.gis.connections.generation.scenario.ConnectionGeneratorScenarioGFA;
import com.garlania.service.business.gis.connections.generation.scenario.ConnectionGeneratorScenarioNO;
import com.garlania.service.business.gis.connections.generation.scenario.ConnectionGeneratorScenarioSim;
import com.garlania.service.business.presentation.gis.GISFacilityLabel;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProvider;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderComparisonResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderGFAResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderLastMileOptimizationResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderNOResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderRiskAnalysisResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderSSEResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderSim;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderSimulationResult;
import com.garlania.service.business.presentation.gis.dataproviders.GISDataProviderVariationResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * Spring component whose only fields are final references set in the constructor, so calls share
 * no mutable state held by this class.
 */
@Component
@Slf4j
public class MapDataProvider {

    /**
     * Source of every run lookup by rcId; a null return leads each extract method to its empty
     * fallback.
     */
    private final RunManager runManager;
    private final CustomTypeManager customTypeManager;
    private final ScenarioManager scenarioManager;
	/**
	 * Passed on to the network-optimization, last-mile and scenario connection components; the GFA
	 * and comparison paths never receive it.
	 */
	private final ALXOnlineRouteProvider alxOnlineRouteProvider;
	private final LastMileOptimizationManager lastMileOptimizationManager;

	/**
	 * Constructor injection; Spring supplies all five collaborators.
	 */
	public MapDataProvider(
			RunManager runManager, 
			CustomTypeManager customTypeManager,
			ScenarioManager scenarioManager, 
			ALXOnlineRouteProvider alxOnlineRouteProvider,
			LastMileOptimizationManager lastMileOptimizationManager) {
        this.runManager = runManager;
        this.customTypeManager = customTypeManager;
        this.scenarioManager = scenarioManager;
		this.alxOnlineRouteProvider = alxOnlineRouteProvider;
        this.lastMileOptimizationManager = lastMileOptimizationManager;
	}

    /**
     * The meaning of resultOptionId depends on the run type: it is matched against getIndex for
     * OptimizationRun, against getId for CostToServeRun, and used as a list position for
     * VariationRun. For ComparisonRun it is passed through as the index, and GFA and
     * simulation-type runs ignore it. A null run, an unmatched type or an out-of-range variation
     * position yields an empty list.
     */
    public <R> List<R> extractFromResultByResultId(
    		long rcId,
    		long resultOptionId,
    		Function<GISDataProvider<?>, List<R>> extractor,
    		boolean includeConnections,
    		ApiFilterRequest filterRequest) {
    	// May be null; every instanceof test below is then false and control reaches the
    	// empty-list return.
    	IExperimentRun<?> run = runManager.getRunByRcId(rcId);

    	// Runs before any provider is constructed, so providers that draw connections see the
    	// resolved scenario; when connections are not wanted this step is skipped.
    	if (run != null && includeConnections) customTypeManager.resolveScenario(run.getScenario());

        // Both GFA run kinds use the same provider class, and no result option is selected for
        // them.
        if (run instanceof GFARun gfaRun) {
            GISDataProviderGFAResult provider = new GISDataProviderGFAResult(gfaRun, customTypeManager);
            provider.generateData(filterRequest, includeConnections);
            return extractor.apply(provider);
        } else if (run instanceof GFAWithRoadsRun gfaWithRoadsRun) {
            GISDataProviderGFAResult provider = new GISDataProviderGFAResult(gfaWithRoadsRun, customTypeManager);
            provider.generateData(filterRequest, includeConnections);
            return extractor.apply(provider);
        } else if (run instanceof OptimizationRun optRun) {
            return processNoResultsByPredicate(optRun.getResults(), extractor, includeConnections, filterRequest, r ->
            	r.getIndex() == resultOptionId
            );
        } else if (run instanceof CostToServeRun ctsRun) {
            return processNoResultsByPredicate(ctsRun.getResults(), extractor, includeConnections, filterRequest, r ->
            	r.getId().longValue() == resultOptionId
            );
        } else if (run instanceof AVariationRun) {
            if (run instanceof VariationRun variationRun) {
            	// The long is narrowed to an int and used as a list position, not compared with
            	// getIndex.
            	int resultIndex = (int) resultOptionId;
            	List<VariationResult> variationResults = variationRun.getResults();
                
            	// Only the upper bound is checked: with three results, an id of 3 skips this block
            	// and the method returns the empty list.
            	if (variationResults.size() > resultIndex) {
                	VariationResult variationResult = variationResults.get(resultIndex);
                    GISDataProviderVariationResult provider = new GISDataProviderVariationResult(variationResult, customTypeManager);
                    provider.generateData(filterRequest, includeConnections);
                    return extractor.apply(provider);
                }
            } else if (run instanceof ComparisonRun comparisonRun) {
            	// Boxed so it can go to a constructor that, in the compare-table path, receives
            	// null instead of an index.
            	Integer resultIndex = (int) resultOptionId;
                GISDataProviderComparisonResult provider = new GISDataProviderComparisonResult(comparisonRun, customTypeManager, resultIndex);
                provider.generateData(filterRequest, includeConnections);
                return extractor.apply(provider);
            }
        } else if (run instanceof ModelRun || run instanceof SafetyStockRun || run instanceof RiskAnalysisRun) {
        	Scenario scenario = run.getScenario();
        	GISDataProviderSim provider = new GISDataProviderSim(scenario);
        	provider.generateData(filterRequest, includeConnections);
        	return extractor.apply(provider);
        }

        return Collections.emptyList();
    }
    
    /**
     * Returns a pair of a facility-to-iterations map and the extracted items, processing every
     * result of the run instead of a single option. The map is filled only on the OptimizationRun
     * and CostToServeRun paths and only when the extractor yields GISFacilityLabel items; every
     * other path returns it empty.
     */
    public <R> Pair<Map<Long, Set<Long>>, List<R>> extractFromResultByResultIdCompareTable(
    		long rcId, 
    		Function<GISDataProvider<?>, List<R>> extractor, 
    		boolean includeConnections,
			ApiFilterRequest filterRequest,
			MapMode mapMode) {
    	IExperimentRun<?> run = runManager.getRunByRcId(rcId);
		// Created for each call and filled in place by processAbstractOptResults, so callers never
		// see state left from another request.
		Map<Long, Set<Long>> facilityIdIterationMap = new HashMap<>(); 

		if (run != null && includeConnections) customTypeManager.resolveScenario(run.getScenario());
		
		// Milk-run modes are checked first; a LastMileOptimizationRun in any other mode reaches
		// the same provider through the last branch, also with mapMode.
		if (mapMode.isOneOf(MapMode.MILK_RUNS, MapMode.MILK_RUNS_ALL) && run instanceof LastMileOptimizationRun lastMileOptimizationRun) {
        	GISDataProviderLastMileOptimizationResult provider = new GISDataProviderLastMileOptimizationResult(
        			lastMileOptimizationRun, 
        			lastMileOptimizationManager,
        			alxOnlineRouteProvider, 
        			customTypeManager,
        			scenarioManager,
					mapMode);
        	provider.generateData(filterRequest, includeConnections);
        	return Pair.of(facilityIdIterationMap, extractor.apply(provider));
        } else if (run instanceof GFARun gfaRun) {
            GISDataProviderGFAResult provider = new GISDataProviderGFAResult(gfaRun, customTypeManager);
            provider.generateData(filterRequest, includeConnections);
            return Pair.of(facilityIdIterationMap, extractor.apply(provider));
        } else if (run instanceof GFAWithRoadsRun gfaWithRoadsRun) {
            GISDataProviderGFAResult provider = new GISDataProviderGFAResult(gfaWithRoadsRun, customTypeManager);
            provider.generateData(filterRequest, includeConnections);
            return Pair.of(facilityIdIterationMap, extractor.apply(provider));
        } else if (run instanceof OptimizationRun optRun) {
            // Every iteration of the optimization run is processed and its output concatenated,
            // unlike the single-result lookup in the other extract methods.
            return processNoResults(optRun, extractor, includeConnections, filterRequest, facilityIdIterationMap);
        } else if (run instanceof CostToServeRun ctsRun) {
            return processCtsResults(ctsRun, extractor, includeConnections, filterRequest, facilityIdIterationMap);
        } else if (run instanceof ModelRun modelRun) {
        	GISDataProviderSimulationResult provider = new GISDataProviderSimulationResult(modelRun, customTypeManager);
        	provider.generateData(filterRequest, includeConnections);
        	return Pair.of(facilityIdIterationMap, extractor.apply(provider));
		} else if (run instanceof AVariationRun<?> variationRun) {
			if (run instanceof ComparisonRun comparisonRun) {
            	// Null is passed as the index instead of a single result position.
            	GISDataProviderComparisonResult provider = new GISDataProviderComparisonResult(comparisonRun, customTypeManager, null);
            	provider.generateData(filterRequest, includeConnections);
            	return Pair.of(facilityIdIterationMap, extractor.apply(provider));
            } else {
            	// Only the first result is used; an empty result list makes get(0) throw
            	// IndexOutOfBoundsException.
            	VariationResult variationResult = (VariationResult) variationRun.getResults().get(0);
            	GISDataProviderVariationResult provider = new GISDataProviderVariationResult(variationResult, customTypeManager);
            	provider.generateData(filterRequest, includeConnections);
            	return Pair.of(facilityIdIterationMap, extractor.apply(provider));
            }
        } else if (run instanceof SafetyStockRun safetyStockRun) {
        	GISDataProviderSSEResult provider = new GISDataProviderSSEResult(safetyStockRun, customTypeManager);
        	provider.generateData(filterRequest, includeConnections);
        	return Pair.of(facilityIdIterationMap, extractor.apply(provider));
		} else if (run instanceof RiskAnalysisRun riskAnalysisRun) {
			GISDataProviderRiskAnalysisResult provider = new GISDataProviderRiskAnalysisResult(riskAnalysisRun, customTypeManager);
			provider.generateData(filterRequest, includeConnections);
			return Pair.of(facilityIdIterationMap, extractor.apply(provider));
		} else if (run instanceof LastMileOptimizationRun lastMileOptimizationRun) {
        	GISDataProviderLastMileOptimizationResult provider = new GISDataProviderLastMileOptimizationResult(
        			lastMileOptimizationRun, 
        			lastMileOptimizationManager,
        			alxOnlineRouteProvider, 
        			customTypeManager,
        			scenarioManager, 
					mapMode);
        	provider.generateData(filterRequest, includeConnections);
        	return Pair.of(facilityIdIterationMap, extractor.apply(provider));
        }

        // Fallback for a null run or an unhandled type: an empty, immutable list with the
        // still-empty map.
        return Pair.of(facilityIdIterationMap, Collections.emptyList());
    }

    /**
     * The iteration selects the result, matched against getIndex for optimization and
     * cost-to-serve runs and used as a list position for VariationRun. ModelRun gets the
     * simulation-result provider here, whereas extractFromResultByResultId gives it the
     * scenario-only provider.
     */
    public <R> List<R> extractFromResult(
    		long rcId, 
    		int iteration,
    		Function<GISDataProvider<?>, List<R>> extractor, 
    		boolean includeConnections,
			ApiFilterRequest filterRequest,
			MapMode mapMode) {
    	IExperimentRun<?> run = runManager.getRunByRcId(rcId);

    	if (run != null && includeConnections) customTypeManager.resolveScenario(run.getScenario());
    	
    	// Same milk-run precedence as the compare-table method; here a LastMileOptimizationRun
    	// outside those modes matches no branch and gets the empty list.
    	if (mapMode.isOneOf(MapMode.MILK_RUNS, MapMode.MILK_RUNS_ALL) && run instanceof LastMileOptimizationRun lastMileOptimizationRun) {
        	GISDataProviderLastMileOptimizationResult provider = new GISDataProviderLastMileOptimizationResult(
        			lastMileOptimizationRun, 
        			lastMileOptimizationManager,
        			alxOnlineRouteProvider, 
        			customTypeManager,
        			scenarioManager, 
					mapMode);
        	provider.generateData(filterRequest, includeConnections);
        	return extractor.apply(provider);
        } else if (run instanceof GFARun gfaRun) {
            GISDataProviderGFAResult provider = new GISDataProviderGFAResult(gfaRun, customTypeManager);
            provider.generateData(filterRequest, includeConnections);
            return extractor.apply(provider);
        } else if (run instanceof GFAWithRoadsRun gfaWithRoadsRun) {
            GISDataProviderGFAResult provider = new GISDataProviderGFAResult(gfaWithRoadsRun, customTypeManager);
            provider.generateData(filterRequest, includeConnections);
            return extractor.apply(provider);
        } else if (run instanceof OptimizationRun optimizationRun) {
            return processNoResultsByPredicate(optimizationRun.getResults(), extractor, includeConnections, filterRequest, r ->
    			r.getIndex() == iteration
    		);
        } else if (run instanceof CostToServeRun ctsRun) {
            // Unlike extractFromResultByResultId, cost-to-serve results are matched by index, so
            // the same number can select a different result in the two methods.
            return processNoResultsByPredicate(ctsRun.getResults(), extractor, includeConnections, filterRequest, r ->
    			r.getIndex() == iteration
    		);
        } else if (run instanceof ModelRun modelRun) {
        	GISDataProviderSimulationResult provider = new GISDataProviderSimulationResult(modelRun, customTypeManager);
        	provider.generateData(filterRequest, includeConnections);
        	return extractor.apply(provider);
		} else if (run instanceof AVariationRun<?> variationRun) {
			if (run instanceof ComparisonRun comparisonRun) {
            	GISDataProviderComparisonResult provider = new GISDataProviderComparisonResult(comparisonRun, customTypeManager, iteration);
            	provider.generateData(filterRequest, includeConnections);
            	return extractor.apply(provider);
            } else if (run instanceof VariationRun) {
            	// No bounds check on this path: an iteration at or past the list size throws
            	// IndexOutOfBoundsException rather than returning empty.
            	VariationResult variationResult = ((VariationRun) variationRun).getResults().get(iteration);
            	GISDataProviderVariationResult provider = new GISDataProviderVariationResult(variationResult, customTypeManager);
            	provider.generateData(filterRequest, includeConnections);
            	return extractor.apply(provider);
            }
        } else if (run instanceof SafetyStockRun safetyStockRun) {
        	GISDataProviderSSEResult provider = new GISDataProviderSSEResult(safetyStockRun, customTypeManager);
        	provider.generateData(filterRequest, includeConnections);
        	return extractor.apply(provider);
		} else if (run instanceof RiskAnalysisRun riskAnalysisRun) {
			GISDataProviderRiskAnalysisResult provider = new GISDataProviderRiskAnalysisResult(riskAnalysisRun, customTypeManager);
			provider.generateData(filterRequest, includeConnections);
			return extractor.apply(provider);
		}

        return Collections.emptyList();
    }
    
    /**
     * Builds a generator from a scenario, not from a run. The scenario is prepared before the
     * generator is built. GFA, NO and SIM types each get their own generator, and the route
     * provider is passed only to the NO and SIM ones. Any other type throws
     * IllegalArgumentException.
     */
    public AConnectionGeneratorScenario getConnectionGenerator(long scenarioId) {
    	Scenario scenario = scenarioManager.getScenario(scenarioId);
    	
    	scenarioManager.prepareScenario(scenario);
    	
    	AConnectionGeneratorScenario connectionGenerator;
    	
    	switch (scenario.getType()) {
	    	case GFA: {
	    		connectionGenerator = new ConnectionGeneratorScenarioGFA(scenario);
	    		break;
	    	}
	    	case NO: {
	    		connectionGenerator = new ConnectionGeneratorScenarioNO(scenario, alxOnlineRouteProvider);
	    		break;
	    	}
	    	case SIM: {
	    		connectionGenerator = new ConnectionGeneratorScenarioSim(scenario, alxOnlineRouteProvider);
	    		break;
	    	}
			default:
                throw new IllegalArgumentException("Scenario type not supported: " + scenario.getType());
    	}

        return connectionGenerator;
    }
    
    /**
     * The scenario is resolved whenever the run exists, regardless of any connection flag. For
     * optimization, cost-to-serve, variation and comparison runs the result is the first whose
     * getIndex equals resultIndex, and orElseThrow raises NoSuchElementException if none matches.
     * The other run types ignore resultIndex, and a null or unlisted run throws
     * UnsupportedOperationException through the case null, default arm.
     */
    public AConnectionGeneratorResult getConnectionGenerator(long rcId, int resultIndex, MapMode mapMode) {
    	IExperimentRun<?> run = runManager.getRunByRcId(rcId);
    	AConnectionGeneratorResult result;
    	
    	if (run != null) customTypeManager.resolveScenario(run.getScenario());
    	
    	switch(run) {
		case GFARun gfaRun -> result = new ConnectionGeneratorResultGFA(gfaRun, customTypeManager);
		case GFAWithRoadsRun gfaWithRoadsRun -> result = new ConnectionGeneratorResultGFAWithRoads(gfaWithRoadsRun, customTypeManager);
		case OptimizationRun optimizationRun -> {
			NetworkOptimizationResult iterationResult = optimizationRun.getResults().stream().filter(r -> r.getIndex() == resultIndex).findFirst().orElseThrow();
			
			result = new ConnectionGeneratorResultNO(iterationResult, customTypeManager);
		}
		case CostToServeRun costToServeRun -> {
			CostToServeResult iterationResult = costToServeRun.getResults().stream().filter(r -> r.getIndex() == resultIndex).findFirst().orElseThrow();
			
			result = new ConnectionGeneratorResultCostToServe(iterationResult, customTypeManager);
		}
		case ModelRun simulationRun -> result = new ConnectionGeneratorResultSimulation(simulationRun, customTypeManager);
		case VariationRun variationRun -> {
			VariationResult iterationResult = variationRun.getResults().stream().filter(r -> r.getIndex() == resultIndex).findFirst().orElseThrow();
			
			result = new ConnectionGeneratorResultVariation(iterationResult, customTypeManager);
		}
		case ComparisonRun comparisonRun -> {
			// Comparison runs are searched by getIndex like variation runs, not used as a list
			// position.
			VariationResult iterationResult = comparisonRun.getResults().stream().filter(r -> r.getIndex() == resultIndex).findFirst().orElseThrow();
			
			result = new ConnectionGeneratorResultComparison(iterationResult, customTypeManager);
		}
		case SafetyStockRun safetyStockRun -> result = new ConnectionGeneratorResultSafetyStock(safetyStockRun, customTypeManager);
		case RiskAnalysisRun riskAnalysisRun -> result = new ConnectionGeneratorResultRiskAnalysis(riskAnalysisRun, customTypeManager);
		// Only the last-mile generator receives mapMode; every other case ignores it.
		case LastMileOptimizationRun lmoRun -> result = new ConnectionGeneratorResultLastMileOptimization(lmoRun, customTypeManager, lastMileOptimizationManager, mapMode);
		case null, default -> throw new UnsupportedOperationException("Not supported result type: " + run);
    	};
    	
    	return result;
    }
    
    /**
     * Takes the network-optimization result list and hands it to the shared aggregation, passing
     * the caller's map through.
     */
    private <R> Pair<Map<Long, Set<Long>>, List<R>> processNoResults(
    		OptimizationRun run,
    		Function<GISDataProvider<?>, List<R>> extractor, 
    		boolean includeConnections, 
    		ApiFilterRequest filterRequest,
    		Map<Long, Set<Long>> facilityIdIterationMap) {
        List<NetworkOptimizationResult> results = run.getResults();
        return processAbstractOptResults(results, extractor, includeConnections, filterRequest, facilityIdIterationMap);
    }
    
    /**
     * Same as processNoResults but for cost-to-serve results; both result types satisfy
     * IOptimizationResultDataSource.
     */
    private <R> Pair<Map<Long, Set<Long>>, List<R>> processCtsResults(
    		CostToServeRun run,
    		Function<GISDataProvider<?>, List<R>> extractor, 
    		boolean includeConnections, 
    		ApiFilterRequest filterRequest,
    		Map<Long, Set<Long>> facilityIdIterationMap) {
    	List<CostToServeResult> results = run.getResults();
    	return processAbstractOptResults(results, extractor, includeConnections, filterRequest, facilityIdIterationMap);
    }
    
    /**
     * Runs a new provider once per result and appends the outputs to one list. The given map is
     * filled in place from the facility labels and returned as the same instance. For example,
     * facility 7 labelled in iterations 0 and 2 ends as 7 -> {0, 2}. Using a set keeps an
     * iteration from being listed twice for one facility.
     */
    private <R, T extends IOptimizationResultDataSource> Pair<Map<Long, Set<Long>>, List<R>> processAbstractOptResults(
    		List<T> results,
    		Function<GISDataProvider<?>, List<R>> extractor, 
    		boolean includeConnections, 
    		ApiFilterRequest filterRequest,
    		Map<Long, Set<Long>> facilityIdIterationMap) {
        List<R> facilitiesList = new ArrayList<>();

    	for (T result: results) {
    		// Widened to Long because the map's value sets hold Long iteration ids.
    		Long iterationId = (long) result.getIndex();
        	// Looks up the first result whose index equals the current one. With indices 0, 1, 1,
        	// the first index-1 result is processed twice and the second is not processed.
        	List<R> list = results.stream()
        		.filter(r -> r.getIndex() == iterationId)
        		.findFirst()
            	.map(networkOptimizationResult -> {
            		GISDataProviderNOResult<T> provider = new GISDataProviderNOResult<>(networkOptimizationResult, alxOnlineRouteProvider, scenarioManager, customTypeManager);
            		provider.generateData(filterRequest, includeConnections);
                	return extractor.apply(provider);
            	})
            	.orElse(Collections.emptyList());
        	// Only facility labels fill the map; each facility maps to the iterations it appears in
        	if (!list.isEmpty() && list.get(0) instanceof GISFacilityLabel) {
        		list.forEach(e -> {
        			GISFacilityLabel label = (GISFacilityLabel) e;
        			Long id = label.getFacilityData().getId();
        			if (facilityIdIterationMap.containsKey(id)) {
            			facilityIdIterationMap.get(id).add(iterationId);
            		} else {
            			Set<Long> idList = new HashSet<>();
            			
            			idList.add(iterationId);
            			facilityIdIterationMap.put(id, idList);
            		}
        		});
        	}
        	// Outputs are appended in the order of the results list, so items from all iterations
        	// end up in one flat list.
        	facilitiesList.addAll(list);
    	}

        return Pair.of(facilityIdIterationMap, facilitiesList);
    }
    
    /**
     * Builds a provider only for the first result matching the predicate. If none matches, the
     * provider is never built and an empty list is returned.
     */
    private <R, T extends IOptimizationResultDataSource> List<R> processNoResultsByPredicate(
    		List<T> results,
    		Function<GISDataProvider<?>, List<R>> extractor, 
    		boolean includeConnections, 
    		ApiFilterRequest filterRequest, 
    		Predicate<T> predicate) {
    	return results.stream()
    		.filter(predicate)
        	.findFirst()
        	.map(res -> {
        		GISDataProviderNOResult<T> provider = new GISDataProviderNOResult<>(res, alxOnlineRouteProvider, scenarioManager, customTypeManager);
        		provider.generateData(filterRequest, includeConnections);
            	return extractor.apply(provider);
        	})
        	.orElse(Collections.emptyList());
    }
}
