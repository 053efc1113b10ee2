/*
 * Builds the data providers behind the structure view, either for a scenario or for one result of
 * an experiment run. A provider class is chosen by scenario or experiment type, handed the shared
 * collaborators and asked to generate data for the filter before it is returned. The
 * facility-label getters just build a provider and read its labels. Stored layouts are created,
 * updated and deleted through command objects run by the inherited execute with the requesting
 * username. Incoming facility labels are checked against the scenario's current facilities, and
 * each facility is stamped with the result.
 */
package com.garlania.service.business.presentation.structure;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.comparison.ComparisonRun;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.optimization.AbstractOptimizationResult;
import com.garlania.data.experiment.risk.RiskAnalysisRun;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.project.PresentationFilter;
import com.garlania.data.project.StructureState;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.structure.StructureLayout;
import com.garlania.service.api.map.ApiFilterRequest;
import com.garlania.service.api.structure.ApiStructureFacility;
import com.garlania.service.api.structure.ApiStructureFacilityLabel;
import com.garlania.service.api.structure.ApiStructureLayout;
import com.garlania.service.api.structure.FacilitySourceParams;
import com.garlania.service.business.AbstractManager;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.command.CreateStructureLayoutCommand;
import com.garlania.service.business.command.DeleteStructureLayoutCommand;
import com.garlania.service.business.command.UpdateStructureLayoutCommand;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.gis.RouteManager;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProvider;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderCTSResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderComparisonResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderGFA;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderGFAResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderLMOResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderNO;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderNOResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderRiskAnalysisResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderSIM;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderSIMResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderSafetyStockResult;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderScenario;
import com.garlania.service.business.presentation.structure.dataproviders.StructureDataProviderVariationResult;
import com.garlania.service.business.presentation.structure.dataproviders.StubDataProvider;
import com.garlania.service.domain.util.cacher.Cacher;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.StructureLayoutRepository;

import jakarta.validation.constraints.NotNull;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Lombok generates a constructor taking every final field below, so Spring injects all
 * collaborators through it.
 */
@Service
@Slf4j
@AllArgsConstructor
public class NetworkStructureService extends AbstractManager {
    private final ScenarioManager scenarioManager;
    private final CustomTypeManager customTypeManager;
    private final ALXOnlineRouteProvider alxOnlineRouteProvider;
    private final PersistableManager persistableManager;
    private final CommonManager commonManager;
    private final RunManager runManager;
    private final StructureLayoutRepository structureLayoutRepository;
    private final StructureLayoutMapper structureLayoutMapper;
    private final IAlxMessageSource messageSource;
    private final RouteManager routeManager;

    public StructureDataProviderScenario getScenarioDataProvider(Long scenarioId, ApiFilterRequest filterRequest) {
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        // Runs before the provider is built, so any cached state for this scenario is cleared
        // before generateData reads it.
        Cacher.clear(scenario);
        ScenarioType type = scenario.getType();
        StructureDataProviderScenario dataProvider;
        // Only NO, GFA and SIM scenarios have a provider; any other type throws
        // IllegalArgumentException.
        switch (type) {
            case NO:
                dataProvider = new StructureDataProviderNO(scenario, alxOnlineRouteProvider, routeManager);
                break;
            case GFA:
                dataProvider = new StructureDataProviderGFA(scenario, routeManager);
                break;
            case SIM:
                dataProvider = new StructureDataProviderSIM(scenario, alxOnlineRouteProvider, routeManager);
                break;
            default:
                throw new IllegalArgumentException("Unknown scenario type: " + type);
        }
        // Each call gets a new StructureState, so no state carries over between requests. All
        // setters must run before generateData, which is the last step and relies on them.
        dataProvider.setStructureState(new StructureState());
        dataProvider.setAlxOnlineRouteProvider(alxOnlineRouteProvider);
        dataProvider.setPersistableManager(persistableManager);
        dataProvider.setCommonManager(commonManager);
        dataProvider.generateData(filterRequest, true);
        return dataProvider;
    }

    /**
     * optionId means different things per experiment type: a position in the index-sorted results
     * for optimization and cost-to-serve, an iteration for variation and comparison, and nothing
     * for the other types. A null value counts as 0 wherever it is used.
     */
    public StructureDataProvider getRCDataProvider(Long rcId, Integer optionId, ApiFilterRequest filterRequest) {
        IExperimentRun<?> run = runManager.getRunByRcId(rcId);

        Scenario scenario = run.getScenario();
        // The run's scenario has its custom types resolved and is prepared before any provider
        // reads it.
        customTypeManager.resolveScenario(scenario);
        scenarioManager.prepareScenario(scenario);

        ExperimentType type = run.getExperimentData().getType();
        StructureDataProvider dataProvider;
        switch (type) {
            case GFA:
            case GFA_WITH_ROADS:
                // The cast assumes every GFA or GFA_WITH_ROADS run is an AGFARun; another class
                // fails here with ClassCastException.
                AGFARun<?> gfaRun = (AGFARun<?>) run;

                List<SiteData> sites = gfaRun.getSites();
                // Points every site of the run at the run's scenario before the provider reads
                // them.
                sites.forEach(s -> s.setScenario(run.getScenario()));

                dataProvider = new StructureDataProviderGFAResult(gfaRun);
                new PresentationFilter((IPresentationDataSource) gfaRun);
                break;
            case NETWORK_OPTIMIZATION:
            case COST_TO_SERVE:
                // Both experiment types share this branch; the run's class, not its type, decides
                // between the two provider kinds.
                if (run instanceof OptimizationRun optimizationRun) {
                    List<NetworkOptimizationResult> options = optimizationRun.getResults().stream()
                            .sorted(Comparator.comparing(AbstractOptimizationResult::getIndex)).toList();
                    // Results are sorted by index first, so optionId is a position, not an index
                    // value. With indices 3, 1, 2 and optionId 1, the result with index 2 is
                    // picked. A negative optionId, or one at or past the list size, throws
                    // IndexOutOfBoundsException.
                    NetworkOptimizationResult option = options.get(optionId == null ? 0 : optionId);

                    dataProvider = new StructureDataProviderNOResult(option);
                    new PresentationFilter(option);
                } else if (run instanceof CostToServeRun costToServeRun) {
                    List<CostToServeResult> options = costToServeRun.getResults().stream()
                            .sorted(Comparator.comparing(AbstractOptimizationResult::getIndex)).toList();
                    CostToServeResult option = options.get(optionId == null ? 0 : optionId);

                    dataProvider = new StructureDataProviderCTSResult(option);
                    new PresentationFilter(option);
                } else {
                    throw new IllegalArgumentException("Wrong type for NO");
                }
                break;
            case SIMULATION:
                if (run instanceof ModelRun modelRun) {
                    dataProvider = new StructureDataProviderSIMResult(modelRun);
                    new PresentationFilter(scenario);
                } else {
                    throw new IllegalArgumentException("Wrong type for SIM");
                }
                break;
            case VARIATION:
                if (run instanceof VariationRun variationRun) {
                    // Unboxes optionId, defaulting to iteration 0 when it is null.
                    int iteration = optionId != null ? optionId : 0;
                    dataProvider = new StructureDataProviderVariationResult(variationRun, iteration);
                    new PresentationFilter(scenario);
                } else {
                    throw new IllegalArgumentException("Wrong type for Variation");
                }
                break;
            case COMPARISON:
                if (run instanceof ComparisonRun comparisonRun) {
                    int iteration = optionId != null ? optionId : 0;
                    dataProvider = new StructureDataProviderComparisonResult(comparisonRun, iteration);
                    new PresentationFilter(scenario);
                } else {
                    throw new IllegalArgumentException("Wrong type for Comparison");
                }
                break;
            case SAFETY_STOCK:
                if (run instanceof SafetyStockRun safetyStockRun) {
                    dataProvider = new StructureDataProviderSafetyStockResult(safetyStockRun);
                    new PresentationFilter(scenario);
                } else {
                    throw new IllegalArgumentException("Wrong type for SSE");
                }
                break;
            case RISK_ANALYSIS:
                if (run instanceof RiskAnalysisRun riskAnalysisRun) {
                    dataProvider = new StructureDataProviderRiskAnalysisResult(riskAnalysisRun);
                    new PresentationFilter(scenario);
                } else {
                    throw new IllegalArgumentException("Wrong type for RiskAnalysis");
                }
                break;
            case LAST_MILE_OPTIMIZATION:
                if (run instanceof LastMileOptimizationRun lmoRun) {
                    dataProvider = new StructureDataProviderLMOResult(lmoRun);
                    new PresentationFilter(scenario);
                } else {
                    throw new IllegalArgumentException("Wrong type for SIM");
                }
                break;
            default:
                // Any experiment type without its own case falls back to a StubDataProvider built
                // from the scenario.
                dataProvider = new StubDataProvider(scenario);
                new PresentationFilter(scenario);
                break;
        }
        // Same wiring and generation order as the scenario path.
        dataProvider.setStructureState(new StructureState());
        dataProvider.setAlxOnlineRouteProvider(alxOnlineRouteProvider);
        dataProvider.setPersistableManager(persistableManager);
        dataProvider.setCommonManager(commonManager);

        dataProvider.generateData(filterRequest, true);

        return dataProvider;
    }

    public List<StructureFacilityLabel> getFacilityLabels(Long scenarioId, ApiFilterRequest filterRequest) {
        return getScenarioDataProvider(scenarioId, filterRequest).getFacilityLabels();
    }

    public List<StructureFacilityLabel> getRcFacilityLabels(Long rcId, Integer optionId, ApiFilterRequest filterRequest) {
        return getRCDataProvider(rcId, optionId, filterRequest).getFacilityLabels();
    }

    /**
     * The text form is trimmed and parsed. Null becomes "null" through String.valueOf, so it fails
     * to parse like any non-numeric text. Any failure leaves the option null, which selects option
     * or iteration 0; for example " 2 " gives 2 and "abc" gives 0.
     */
    public List<StructureFacilityLabel> getRcFacilityLabels(Long rcId, String optionId, ApiFilterRequest filterRequest) {
        Integer resultOptionId = null;
        try {
            resultOptionId = Integer.parseInt(String.valueOf(optionId).trim());
        } catch (NumberFormatException ignored) {
        }
        return getRCDataProvider(rcId, resultOptionId, filterRequest).getFacilityLabels();
    }

    @Transactional
    public void saveLayout(ApiStructureLayout layout, String requestedUsername) {
        // An existing id leads to an update command that gets both the incoming view and the
        // stored layout mapped back to a view. An unknown id leads to a create command built from
        // the mapped entity.
        StructureLayout persisted = structureLayoutRepository.findById(layout.getId()).orElse(null);
        if (persisted == null) {
            CreateStructureLayoutCommand command = new CreateStructureLayoutCommand(structureLayoutMapper.mapToEntity(layout), structureLayoutRepository);
            execute(command, requestedUsername);
        } else {
            UpdateStructureLayoutCommand command = new UpdateStructureLayoutCommand(layout, structureLayoutMapper.mapToView(persisted),
                    structureLayoutRepository, structureLayoutMapper);
            execute(command, requestedUsername);
        }
    }

    public ApiStructureLayout getLayout(String id) {
        // An unknown id passes null to mapToView.
        return structureLayoutMapper.mapToView(structureLayoutRepository.findById(id).orElse(null));
    }

    @Transactional
    public void deleteLayout(String id, String requestedUsername) {
        DeleteStructureLayoutCommand command = new DeleteStructureLayoutCommand(
                structureLayoutRepository.getById(id),
                structureLayoutRepository
        );
        execute(command, requestedUsername);
    }

    /**
     * Removes the scenario's main layout and all layouts derived from it. For scenario 42 this
     * deletes "ScenarioId_42" and every id starting with "ScenarioId_42_". The trailing underscore
     * keeps "ScenarioId_420" from being matched. The method returns true in every case that
     * completes.
     */
    @Transactional
    public boolean deleteLayouts(@NotNull Long scenarioId) {
        String layoutId = String.format("ScenarioId_%d", scenarioId);
        // Checking first means deleteById is only called for an id that exists.
        if (structureLayoutRepository.existsById(layoutId)) {
            structureLayoutRepository.deleteById(layoutId);
        }
        structureLayoutRepository.deleteByIdStartsWith(String.format("%s_", layoutId));
        return true;
    }

    /**
     * Changes the given labels in place and returns the same list.
     */
    public List<ApiStructureFacilityLabel> updateAndReturnApiStructureFacilities(Long scenarioId,
                                                                                 List<ApiStructureFacilityLabel> apiStructureFacilityLabels,
                                                                                 Locale locale) {
        // The lookup map is built once per call and is shared by every facility checked below.
        Map<String, Map<Long, IFacilityData>> facilitiesLookupMap = NetworkStructureServiceUtils.buildFacilitiesLookupMap(scenarioManager, scenarioId);
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);

        for (ApiStructureFacilityLabel label : apiStructureFacilityLabels) {
            // Labels without a node are skipped. For the others, the node type's enum name is the
            // key into the lookup map.
            if (label.getNode() != null) {
                List<ApiStructureFacility> facilities = label.getNode().getFacilities();
                String type = label.getNode().getType().name();
                for (ApiStructureFacility apiStructureFacility : facilities) {
                    FacilitySourceParams facilitySourceParams = NetworkStructureServiceUtils.checkPersistableExists(facilitiesLookupMap, apiStructureFacility, type, localizedMessages);
                    apiStructureFacility.setFacilitySourceParams(facilitySourceParams);
                }
            }
        }
        return apiStructureFacilityLabels;
    }
}
