/*
 * Turns finished experiment runs into scenarios and returns each one as an
 * ApiScenarioBasicResponse. Most public convert methods load the run by id through RunManager and
 * cast it to the expected run type. They then pass it to a matching result converter that builds a
 * Scenario, set its owner, name and description, and store it with ScenarioManager.add before
 * mapping it. Network-optimization and cost-to-serve results share
 * convertCommonNoResultToScenario, and the dashboard variation overload shifts the index before
 * delegating. Safety stock can instead write changed inventory policies back into the run's own
 * scenario. ScenarioManager and ResultOptionsService arrive through setters, so both must be
 * injected before any conversion runs.
 */
package com.garlania.service.services;

import com.garlania.data.experiment.OptimizationResultCommon;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.costtoserve.CostToServeResult;
import com.garlania.data.experiment.costtoserve.CostToServeRun;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.lmo.LastMileOptimizationRun;
import com.garlania.data.experiment.no.NetworkOptimizationResult;
import com.garlania.data.experiment.no.OptimizationRun;
import com.garlania.data.experiment.safetystock.SafetyStockRun;
import com.garlania.data.experiment.variation.IVariationExperiment;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.experiment.variation.VariationRun;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.statistics.ContainerMultirun;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.scenario.ApiConvertAndCopyParameters;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.ContainerStatisticsManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.LastMileOptimizationManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.command.AddPersistableCommand;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.experiment.convert.LastMileOptimizationResultConverter;
import com.garlania.service.business.experiment.convert.NOResultConverter;
import com.garlania.service.business.experiment.convert.SafetyStockResultConverter;
import com.garlania.service.business.experiment.convert.VariationResultConverter;
import com.garlania.service.business.experiment.convert.gfa.GFAResultConverter;
import com.garlania.service.business.experiment.convert.gfa.GFAwithRoadsResultConverter;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.domain.util.UserAwareFormatters;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.EntityManager;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Slf4j
public class ConversionService {
	private final ApiModelMapper mapper;
	private final PersistableManager persistableManager;
	private final RunManager runManager;
	private final ProjectUnitManager projectUnitManager;
	private final ContainerStatisticsManager containerStatisticsManager;
	private final EntityManager entityManager;
	private final CommonManager commonManager;
	private final IAlxMessageSource messageSource;
	private final ExperimentManager experimentManager;
	private final BusinessConfiguration businessConfiguration;
	private final TableManager tableManager;
	/**
	 * Not final and not in the constructor: stays null until setScenarioManager is called.
	 */
	private ScenarioManager scenarioManager;
	/**
	 * Also filled only by its setter; used only by convertCommonNoResultToScenario to list
	 * facility names.
	 */
	private ResultOptionsService resultOptionsService;
	private final UserManager userManager;
	private final LastMileOptimizationManager lastMileOptimizationManager;
	
	public ConversionService(ApiModelMapper mapper, PersistableManager persistableManager,
			RunManager runManager, ProjectUnitManager projectUnitManager,
			ContainerStatisticsManager containerStatisticsManager, EntityManager entityManager,
			CommonManager commonManager, IAlxMessageSource messageSource,
			ExperimentManager experimentManager, BusinessConfiguration businessConfiguration,
			TableManager tableManager, UserManager userManager,
			LastMileOptimizationManager lastMileOptimizationManager) {
		this.mapper = mapper;
		this.persistableManager = persistableManager;
		this.runManager = runManager;
		this.projectUnitManager = projectUnitManager;
		this.containerStatisticsManager = containerStatisticsManager;
		this.entityManager = entityManager;
		this.commonManager = commonManager;
		this.messageSource = messageSource;
		this.experimentManager = experimentManager;
		this.businessConfiguration = businessConfiguration;
		this.tableManager = tableManager;
		this.userManager = userManager;
		this.lastMileOptimizationManager = lastMileOptimizationManager;
	}
	@Autowired
	public void setScenarioManager(ScenarioManager scenarioManager) {
		this.scenarioManager = scenarioManager;
	}	
	@Autowired
	public void setResultOptionsService(ResultOptionsService resultOptionsService) {
		this.resultOptionsService = resultOptionsService;
	}
	
	@Transactional
	public ApiScenarioBasicResponse convertGfaResultToScenario(long runId, ScenarioType scenarioType,
			ApiConvertAndCopyParameters parameters, Locale locale, String requestedUsername) {
		// A run id belonging to any other run type fails here with ClassCastException.
		AGFARun<? extends AGFAData> gfaRun = (AGFARun<?>)runManager.getRun(runId);
		// The source scenario is prepared before any converter reads from it.
		scenarioManager.prepareScenario(gfaRun.getScenario());
		
		LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
		
		GFAResultConverter resultsConverter = null;
		// The roads variant is tested first, so it gets its own converter. Every other run falls
		// to the GFARun cast, which throws if the run is not a GFARun.
		if (gfaRun instanceof GFAWithRoadsRun) {
			GFAWithRoadsRun gfaWithRoadsRun = (GFAWithRoadsRun) gfaRun;
			resultsConverter = GFAwithRoadsResultConverter.getInstance(projectUnitManager, gfaWithRoadsRun, scenarioType,
					localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager);
		}
		else {
			resultsConverter = GFAResultConverter.getInstance(projectUnitManager, (GFARun)gfaRun, scenarioType,
					localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager);
		}
		
		assert resultsConverter != null;
		// The converter builds the new scenario. The requested name replaces whatever name it
		// produced.
		Scenario scenario = resultsConverter.getScenarioAndApplyConversion(localizedMessages);
		scenario.setName(parameters.resultName);
		
		scenario.setOwnerUser(userManager.findByUsername(requestedUsername));
		
		
		//Put description
		String textResult = localizedMessages.getMessage(Messages.Text_Result);
		if (gfaRun instanceof GFAWithRoadsRun) {
			GFAWithRoadsRun gfaWithRoadsRun = (GFAWithRoadsRun)gfaRun;
			// Placeholders are used out of order so the site names ({2}) come last: line one is
			// "created by" plus the run configuration name, line two is the sites-number label and
			// count, line three is the result label with a colon, then the names.
			scenario.setDescription(MessageFormat.format("{0} {1}\n{3} {4}\n{5}:\n{2}",
					localizedMessages.getMessage(Messages.ExperimentResultsTable_CreatedBy),  
					experimentManager.getRunConfigurationFullName(gfaRun.getExperimentData(), localizedMessages),
					gfaWithRoadsRun.getSiteNames(),
					localizedMessages.getMessage(Messages.GFAView_labelSitesNumber),
					gfaRun.getExperimentData().getNSitesConstr(),
					textResult));
		}
		else if (gfaRun instanceof GFARun) {
			GFARun castedGfaRun = (GFARun)gfaRun;
			// When sites are minimized, the description reports the max-distance limit. Otherwise
			// it reports the requested number of sites.
			boolean minimizeSites = castedGfaRun.getExperimentData().isMinimizeSitesNumber(); 
			String labelKey = minimizeSites ?  
					localizedMessages.getMessage(Messages.GFAView_labelMaxDistance) :
					localizedMessages.getMessage(Messages.GFAView_labelSitesNumber);					
			// Example: max distance 50 with a unit name translated as "km" gives "50 km". Without
			// minimizing, a constraint of 7 gives "7".
			String labelValue = minimizeSites ?
					MessageFormat.format("{0} {1}",
						castedGfaRun.getExperimentData().getMaxDist(),
						localizedMessages.getMessage(castedGfaRun.getExperimentData().getStatisticsSettings().getDistanceUnit().getName())) :					
					String.valueOf(castedGfaRun.getExperimentData().getNSitesConstr());
			
			scenario.setDescription(MessageFormat.format("{0} {1}\n{3} {4}\n{5}:\n{2}",
					localizedMessages.getMessage(Messages.ExperimentResultsTable_CreatedBy),  
					experimentManager.getRunConfigurationFullName(gfaRun.getExperimentData(), localizedMessages),
					castedGfaRun.getSiteNames(),
					labelKey,
					labelValue,
					textResult));
		}
		
		
		// The stored scenario returned by add is the one mapped into the response.
		scenario = scenarioManager.add(scenario);
		
		return mapper.map(scenario, ApiScenarioBasicResponse.class);
	}
	
	@Transactional
	public ApiScenarioBasicResponse convertSSEResultToScenario(long runId, ApiConvertAndCopyParameters parameters, boolean updateParentScenario, String requestedUsername) {
		SafetyStockRun sseRun = (SafetyStockRun)runManager.getRun(runId);
		Scenario scenario = sseRun.getScenario();
		scenarioManager.prepareScenario(scenario);
		
		ContainerMultirun statisticsContainer = sseRun.getStatisticsContainer();
		// Statistics items are loaded into the container before the converter is built from it.
		containerStatisticsManager.loadItemsInto(statisticsContainer, null);
		
		LocalizedMessages localizedMessages = new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource);
		// The converter gets the negation of updateParentScenario, so this flag is true exactly
		// when a new scenario is to be created below.
		SafetyStockResultConverter resultsConverter = new SafetyStockResultConverter(persistableManager, scenarioManager, statisticsContainer, sseRun, !updateParentScenario, localizedMessages);
		
		Scenario resultsConverterScenario = resultsConverter.getScenario(true);
		
		// Update mode writes the converter's inventory policies back as one compound command, and
		// no new scenario is added.
		if (updateParentScenario) {
			CompoundCommand command = new CompoundCommand();
			// Copy needed because resultsConverterScenario is reassigned in the else branch, so
			// the lambda cannot capture it directly.
			Scenario finalResultsConverterScenario = resultsConverterScenario;
			resultsConverterScenario.getInventoryPolicies().forEach(p -> {
				// Id 0 marks a policy not yet persisted: it is added to the scenario. An existing
				// policy only has its inclusionType set to its current value.
				if (p.getId() == 0) {
					command.addCommand(new AddPersistableCommand(finalResultsConverterScenario, p, localizedMessages));
				}
				else {
					command.addCommand(new PropertyChangeCommand(entityManager, p, "inclusionType", p.getInclusionType()));
				}
			});
			
			commonManager.executeNotInStack(command);
		}
		else {
			resultsConverterScenario.setOwnerUser(userManager.findByUsername(requestedUsername));
			// The requested name goes through generateValidName within the source scenario's
			// project before use.
			resultsConverterScenario.setName(scenarioManager.generateValidName(parameters.resultName, scenario.getProjectId()));
			// The description is the source scenario name followed by the localized safety-stock
			// result text.
			resultsConverterScenario.setDescription(scenario.getName()+" "
					+ localizedMessages.getMessage(Messages.Text_SafetyStockEstimationExperimentResult));
			resultsConverterScenario = scenarioManager.add(resultsConverterScenario);
		}
		
		return mapper.map(resultsConverterScenario, ApiScenarioBasicResponse.class);
	}	
	
	@Transactional
	public ApiScenarioBasicResponse convertNOResultToScenario(long runId, int resultIndex, ScenarioType scenarioType,
			ApiConvertAndCopyParameters parameters, Locale locale, String requestedUsername) {
		
		OptimizationRun noRun = (OptimizationRun)runManager.getRun(runId);
		// Matches on each result's own index field, not on its position in the list. If no index
		// matches, null is passed on.
		NetworkOptimizationResult result = noRun.getResults().stream().filter(r -> r.getIndex() == resultIndex).findFirst().orElse(null);
		
		Scenario scenario = convertCommonNoResultToScenario(scenarioType, parameters, locale, requestedUsername, result);		
		return mapper.map(scenario, ApiScenarioBasicResponse.class);
	}	
	
	@Transactional
	public ApiScenarioBasicResponse convertCTSResultToScenario(long runId, int resultIndex, ScenarioType scenarioType,
			ApiConvertAndCopyParameters parameters, Locale locale, String requestedUsername) {
		
		CostToServeRun run = (CostToServeRun)runManager.getRun(runId);
		// Unlike the network-optimization path, a missing index stops here with
		// IllegalArgumentException.
		CostToServeResult result = run.getResults().stream()
				.filter(r -> r.getIndex() == resultIndex)
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException("do not exist result"));
		
		Scenario scenario = convertCommonNoResultToScenario(scenarioType, parameters, locale, requestedUsername, result);
		CostToServeData ctsData = scenario.getCostToServeRunConfiguration();
		// An unset start period defaults to the scenario period with the earliest start date. With
		// no periods it stays null.
		if (ctsData.getStartPeriod() == null) {
			TimePeriod timePeriod = scenario.getPeriods().stream()
					.min(Comparator.comparing(TimePeriod::getStartDate))
					.orElse(null);
			
			ctsData.setStartPeriod(timePeriod);
		}
		return mapper.map(scenario, ApiScenarioBasicResponse.class);
	}
	
	public Scenario convertCommonNoResultToScenario(ScenarioType scenarioType,
			ApiConvertAndCopyParameters parameters, Locale locale, String requestedUsername, OptimizationResultCommon result) {
		
		scenarioManager.prepareScenario(result.getScenario());
		LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
		NOResultConverter noResultConverter = new NOResultConverter(projectUnitManager, result, scenarioType,
				localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager);
		
		Scenario scenario = noResultConverter.getScenario(localizedMessages);
		scenario.setOwnerUser(userManager.findByUsername(requestedUsername));
		scenario.setName(parameters.resultName);
		
		// Three parts: the "created by" label, the run configuration name, then the facility names
		// on a new line.
		scenario.setDescription(MessageFormat.format("{0} {1}\n{2}",  
				localizedMessages.getMessage(Messages.ExperimentResultsTable_CreatedBy),  
				experimentManager.getRunConfigurationFullName(result.getExperimentData(), localizedMessages),
				resultOptionsService.getFacilityNames(result, locale)
				));
				
		// The stored scenario returned by add is what callers map and, for cost-to-serve, modify.
		return scenarioManager.add(scenario);
	}
	
	@Transactional
	public ApiScenarioBasicResponse convertVariationResultToScenario(long runId, 
			int variationId, 
			KpiMetricDestinationType source, 
			Locale locale, String requestedUsername) {
		
		// Dashboard indices are one higher than the run's variation index. Dashboard 3 becomes 2,
		// while other sources pass the id unchanged.
		final int normalizedVariationId = source.equals(KpiMetricDestinationType.DASHBOARD)
				? variationId - 1
				: variationId;
		
		return convertVariationResultToScenario(runId, normalizedVariationId, locale, requestedUsername);
	}
	
	
	@Transactional
	public ApiScenarioBasicResponse convertVariationResultToScenario(long runId, int variationId, Locale locale, String requestedUsername) {
		VariationRun variationRun = (VariationRun)runManager.getRun(runId);
		LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
				
		//Формирование описания + имени
		IVariationExperiment data = (IVariationExperiment)variationRun.getExperimentData();
		// Maps each variation to the value index it takes in the chosen result. The loop below
		// applies these values.
		Map<Variation, Integer> variationValues = variationRun.variationValues(variationId);
		
		String scenarioName = variationRun.getScenario().getName() + " " + localizedMessages.getMessage(Messages.Variation_Result);
		
		StringBuilder descr = new StringBuilder(scenarioName + ".\n" );
		descr.append("Parameters values:\n");

		// Sorting by id keeps the parameter order in the description the same on every call.
		List<Variation<?>> variationList = data.getVariations().stream()
				.sorted(Comparator.comparingLong(Variation::getId))
				.collect(Collectors.toList());
		
		// Entries after the first are joined with ",\n". Two variations give "Parameters
		// values:\nfieldA: 1.5,\nfieldB: 10".
		for (int i = 0; i < variationList.size() ; i++) {
			if (!descr.isEmpty() && i > 0)
				descr.append(",\n");
			
			Variation<?> v = variationList.get(i);
			// apply sets the variation's value so the accessor can read it back. The loop applies
			// every variation in turn.
			v.apply(variationValues.get(v));
			Object value = v.getAccessor().getValue();
			String sValue;
			// Doubles are formatted through UserAwareFormatters. Any other value uses toString, so
			// a null value would throw here.
			if (value instanceof Double)
				sValue = UserAwareFormatters.format((double)value);
			else
				sValue = value.toString();
			descr.append(v.getAccessor().getFieldName()).append(": ").append(sValue);
		}
		// Reverts every applied variation once its value has been read.
		variationList.forEach(Variation::revert);
		
		
		//Создание сценария
		scenarioManager.prepareScenario(variationRun.getScenario());
		VariationResultConverter resultsConverter = new VariationResultConverter(persistableManager, scenarioManager, variationRun, variationId, true, localizedMessages);
		
		Scenario resultsConverterScenario = resultsConverter.getScenario();
		resultsConverterScenario.setOwnerUser(userManager.findByUsername(requestedUsername));
		if (!descr.isEmpty()) {
			resultsConverterScenario.setDescription(descr.toString());
		}
		// The name comes from the source scenario name plus the localized variation-result text,
		// made valid within the experiment's project.
		resultsConverterScenario.setName(scenarioManager.generateValidName(scenarioName, data.getProjectId()));
		// The returned object from add is not kept. The converter's scenario is mapped instead.
		scenarioManager.add(resultsConverterScenario);
		
		return mapper.map(resultsConverterScenario, ApiScenarioBasicResponse.class);
	}
	
	@Transactional
	public ApiScenarioBasicResponse convertLastMileOptimizationResultToScenario(
			Long runId, ApiConvertAndCopyParameters parameters, Locale locale) {
		LastMileOptimizationRun run = (LastMileOptimizationRun)runManager.getRun(runId);
		// This converter receives the parameters and locale directly. No owner is set and
		// prepareScenario is not called here.
		LastMileOptimizationResultConverter converter = new LastMileOptimizationResultConverter(persistableManager, scenarioManager, lastMileOptimizationManager,
				run, parameters, locale, messageSource);
		Scenario resultScenario = converter.getScenario();
		scenarioManager.add(resultScenario);
		return mapper.map(resultScenario, ApiScenarioBasicResponse.class);
	}
}
