/*
 * Keeps validation state for scenarios and experiment results (rc) in two concurrent maps keyed by
 * id, where a missing entry reads as a no-result state. validateScenario and validateRCCopy mark
 * an entry in progress, run the validation runs inline, and reduce their indicators to Ok,
 * HasErrors, HasWarnings or NoResult through buildNewState. validateRCCopy also validates the
 * result's own scenario and, for comparisons, each compared scenario, folds their outcomes into
 * the result state and copies the result's severity back to the scenario entry. The reset methods
 * turn finished results into Outdated states that keep the old indicators, and they refuse while a
 * validation is in progress.
 */
package com.garlania.service.business.validation;

import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.costtoserve.CalculationMode;
import com.garlania.data.experiment.costtoserve.CostToServeData;
import com.garlania.data.experiment.variation.variator.ScenarioVariator;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.business.validation.indicator.ScenarioIndicator;
import com.garlania.service.business.validation.processcontrol.IValidationProcessControl;
import com.garlania.service.business.validation.processcontrol.UninterruptibleValidationProcessControl;
import com.garlania.service.business.validation.processcontrol.ValidationProcessControl;
import com.garlania.service.business.validation.processcontrol.ValidationProcessInfo;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.stereotype.Component;

@Component
public class ValidationManager {
    private final ExperimentManager experimentManager;
    private final PersistableManager persistableManager;
    private final CustomTypeManager customTypeManager;
    private final ScenarioManager scenarioManager;
    private ProjectUnitManager projectUnitManager;
    private final BusinessConfiguration businessConfiguration;
    /**
     * Validation state per experiment result id, written by validateRC, validateRCCopy and
     * resetRcResult and read through getRcState and getRcIndicators.
     */
    private final ConcurrentHashMap<Long, IValidationState> rcMap = new ConcurrentHashMap<>();
    /**
     * Validation state per scenario id; besides scenario validation, validateRCCopy overwrites
     * entries here to mirror the result's severity.
     */
    private final ConcurrentHashMap<Long, IValidationState> scenarioMap = new ConcurrentHashMap<>();
    private final IAlxMessageSource messageSource;

    @Autowired
    public ValidationManager(ExperimentManager experimentManager,
                             PersistableManager persistableManager,
                             CustomTypeManager customTypeManager,
                             ScenarioManager scenarioManager,
                             ProjectUnitManager projectUnitManager,
                             BusinessConfiguration businessConfiguration,
                             IAlxMessageSource messageSource) {
        this.experimentManager = experimentManager;
        this.persistableManager = persistableManager;
        this.customTypeManager = customTypeManager;
        this.scenarioManager = scenarioManager;
        this.projectUnitManager = projectUnitManager;
        this.businessConfiguration = businessConfiguration;
        this.messageSource = messageSource;
    }

    /**
     * Получить список индикаторов валидации результата
     *
     * @param rc {@link IExperimentData}
     * @return список индикаторов
     */
    public List<IIndicator<?>> getRcIndicators(IExperimentData rc) {
        return rcMap.getOrDefault(rc.getId(), IValidationState.noResult()).getIndicators();
    }

    /**
     * Получить список индикаторов валидации результата
     *
     * @param rcId id результата
     * @return список индикаторов
     */
    public List<IIndicator<?>> getRcIndicators(long rcId) {
        return rcMap.getOrDefault(rcId, IValidationState.noResult()).getIndicators();
    }

    /**
     * Absent ids yield a fresh no-result state rather than null, so callers can test the state
     * type directly.
     */
    public IValidationState getRcState(IExperimentData rc) {
        return rcMap.getOrDefault(rc.getId(), IValidationState.noResult());
    }

    /**
     * Получить список индикаторов валидации сценария
     *
     * @param scenarioId id сценария
     * @return список индикаторов
     */
    public List<IIndicator<?>> getScenarioIndicators(long scenarioId) {
        return scenarioMap.getOrDefault(scenarioId, IValidationState.noResult()).getIndicators();
    }

    public IValidationState getScenarioState(long scenarioId) {
        return scenarioMap.getOrDefault(scenarioId, IValidationState.noResult());
    }

    /**
     * Обновляет состояние валидации сценария
     *
     * @param scenarioId   id сценария
     * @param isStopping флаг показывающий, что идет остановка.
     * @return экземпляр {@link IValidationState} или null в случае, если состояния сценария нет
     */
    public IValidationState updateScenarioState(long scenarioId, boolean isStopping) {
        // computeIfPresent leaves absent ids absent and returns null for them; only an in-progress
        // state has its process info's stopping flag changed, and other states come back
        // unchanged.
        return scenarioMap.computeIfPresent(scenarioId, (k, v) -> {
            if (v instanceof IValidationState.InProgress) {
                ((IValidationState.InProgress) v).getProcessInfo().setStopping(isStopping);
            }
            return v;
        });
    }

    public void validateScenario(Scenario scenario, boolean skipScenarioWarnings, String username) {
        Long scenarioId = scenario.getId();
        // With skipScenarioWarnings set, only a scenario stored as HasWarnings is revalidated; any
        // other state, or no entry at all, ends the call without work.
        if (skipScenarioWarnings && !(scenarioMap.get(scenarioId) instanceof IValidationState.HasWarnings)) {
            return;
        }
        // The compute runs atomically per key: an Ok state is kept and the call ends, while every
        // other state, including no entry or an existing in-progress one, is replaced by a new
        // in-progress state recording project, scenario, user and start time.
        IValidationState newState = scenarioMap.compute(scenarioId, (id, currentState) -> {
            if (currentState instanceof IValidationState.Ok) {
                return currentState;
            } else {
                IValidationState.InProgress inProgress = IValidationState.inProgress();
                ValidationProcessInfo validationProcessInfo = ValidationProcessInfo.builder()
                                .projectId(scenario.getProjectId())
                                .scenarioId(scenarioId)
                                .username(username)
                                .stopping(false)
                                .creationDate(LocalDateTime.now())
                                .build();
                inProgress.setProcessInfo(validationProcessInfo);
                return inProgress;
            }
        });
        // Validation runs only when the compute installed an in-progress state, and its result
        // then overwrites that entry.
        if (newState instanceof IValidationState.InProgress) {
            IValidationState validationState = doValidateScenario(scenario);
            scenarioMap.put(scenarioId, validationState);
        }
    }

    public void validateRC(@NotNull IExperimentData rc) {
        // The marker is written before the previous value is checked, so a second caller that
        // finds an in-progress state returns at once and leaves the first caller to write the
        // final state.
        IValidationState oldState = rcMap.put(rc.getId(), IValidationState.inProgress());
        if ((oldState instanceof IValidationState.InProgress)) return;
        IValidationState newRcValidationState = doValidateRc(rc);
        rcMap.put(rc.getId(), newRcValidationState);
    }

    public boolean resetScenarioResult(Long scenarioId) {
        IValidationState currentState = scenarioMap.getOrDefault(scenarioId, IValidationState.noResult());
        // A running validation must not be marked outdated, so false is returned and the entry is
        // left as it is.
        if (currentState instanceof IValidationState.InProgress) {
            return false;
        }
        // The outdated state keeps the previous indicators so they stay visible. True is returned
        // only when a real result was replaced: HasErrors gives true, while no entry, NoResult or
        // Outdated gives false.
        IValidationState oldState = scenarioMap.put(scenarioId, IValidationState.outdated(currentState.getIndicators()));
        return (oldState != null
                && !(oldState instanceof IValidationState.Outdated)
                && !(oldState instanceof IValidationState.NoResult));
    }

    public boolean resetRcResult(Long rcId) {
        IValidationState currentState = rcMap.getOrDefault(rcId, IValidationState.noResult());
        if (currentState instanceof IValidationState.InProgress) {
            return false;
        }
        // Same rule as resetScenarioResult, applied to the result map.
        IValidationState oldState = rcMap.put(rcId, IValidationState.outdated(currentState.getIndicators()));
        return (oldState != null
                && !(oldState instanceof IValidationState.Outdated)
                && !(oldState instanceof IValidationState.NoResult));
    }

    private IValidationState doValidateRc(IExperimentData rc) {
        return IValidationState.ok();
    }

    private IValidationState doValidateScenario(Scenario s) {
        // The scenario is prepared before the run is built, and the run gets messages localized
        // for the caller's current locale.
        scenarioManager.prepareScenario(s);
        OnlyScenarioValidationRun run = new OnlyScenarioValidationRun(s, experimentManager, persistableManager, customTypeManager,
                businessConfiguration, projectUnitManager, new LocalizedMessages(LocaleContextHolder.getLocale(), messageSource));
        // A fresh control is made for each run and checked afterwards by buildNewState for
        // cancellation.
        ValidationProcessControl validationProcessControl = new ValidationProcessControl();
        run.validate(validationProcessControl);
        return buildNewState(validationProcessControl, run);
    }

    @NotNull
    private IValidationState buildNewState(IValidationProcessControl validationProcessControl, AValidationRun... runs) {
        // Indicators from all runs are gathered into one unmodifiable list in run order.
        List<IIndicator<?>> indicators = Arrays.stream(runs)
                .flatMap(r -> r.getIndicators().stream())
                .collect(Collectors.toUnmodifiableList());
        // A cancelled validation discards its indicators and yields NoResult, even if errors were
        // found.
        if (validationProcessControl.wasCancelled()) {
            return IValidationState.noResult();
        }
        // Severity picks the state: any ERROR gives HasErrors, otherwise any WARNING gives
        // HasWarnings; for example, one WARNING and one ERROR give HasErrors holding both.
        // Indicators with neither severity give NoResult.
        if (indicators.isEmpty()) {
            return IValidationState.ok();
        }
        if (indicators.stream().anyMatch(i -> i.getSeverity() == Severity.ERROR)) {
            return IValidationState.hasErrors(indicators);
        }
        if (indicators.stream().anyMatch(i -> i.getSeverity() == Severity.WARNING)) {
            return IValidationState.hasWarnings(indicators);
        }
        return IValidationState.noResult();
    }

    /**
     * Блокировочная версия валидации результата
     *
     * @param rc Результат
     */
    public void validateRCCopy(@NotNull IExperimentData rc, boolean skipScenarioWarnings, boolean needValidateRcOnly, String username) {
        // Collects one ScenarioIndicator per compared scenario found with errors or warnings;
        // these are merged into the result state further down.
        ArrayList<IIndicator<?>> additionalIndicators = new ArrayList<>();

        if (rc instanceof ComparisonExperimentData) {
            ScenarioVariator variator = (ScenarioVariator) ((ComparisonExperimentData) rc).getVariation().getVariator();
            // Each compared scenario is prepared and validated, then its stored state is read
            // back; Ok or NoResult adds no indicator, and both severities use the same message
            // key.
            variator.getValues().forEach(s -> {
                scenarioManager.prepareScenario(s);
                validateScenario(s, skipScenarioWarnings, username);
                IValidationState scenarioValidationStatus = getScenarioState(s.getScenarioId());
                if (scenarioValidationStatus instanceof IValidationState.HasErrors) {
                    additionalIndicators.add(new ScenarioIndicator(s, Severity.ERROR, "i18n-ScenarioIsNotValid", null));
                } else if (scenarioValidationStatus instanceof IValidationState.HasWarnings) {
                    additionalIndicators.add(new ScenarioIndicator(s, Severity.WARNING, "i18n-ScenarioIsNotValid", null));
                }
            });
        }
        Scenario scenario = rc.getScenario();
        // When needValidateRcOnly is true, the scenario is not validated and the result is never
        // marked in progress, so no in-progress check is made before the result check.
        if (!needValidateRcOnly) {
            scenarioManager.prepareScenario(rc.getScenario());
            validateScenario(rc.getScenario(), skipScenarioWarnings, username);


            IValidationState.InProgress inProgress = IValidationState.inProgress();
            ValidationProcessInfo validationProcessInfo = ValidationProcessInfo.builder()
                    .projectId(scenario.getProjectId())
                    .scenarioId(scenario.getScenarioId())
                    .rcId(rc.getId())
                    .username(username)
                    .stopping(false)
                    .creationDate(LocalDateTime.now())
                    .build();
            inProgress.setProcessInfo(validationProcessInfo);
            // If the result is already in progress, this call returns after validating the
            // scenario and writes no result state; the marker it put stays until the other caller
            // writes its final state.
            IValidationState oldState = rcMap.put(rc.getId(), inProgress);
            if ((oldState instanceof IValidationState.InProgress)) return;
        }
        IValidationState newRcValidationState = doValidateRcCopy(rc);

        // The scenario state is read before the writes below, so the calculation-only check
        // further down sees the state from before this result's severity was copied.
        IValidationState currentState = scenarioMap.getOrDefault(rc.getScenarioId(), IValidationState.noResult());
        newRcValidationState = updateRcValidationState(newRcValidationState, additionalIndicators);

        // The result's severity is copied to the scenario entry together with the indicators that
        // entry already had; for example, a result with warnings turns the scenario entry into
        // HasWarnings with its own indicators.
        if (newRcValidationState instanceof IValidationState.HasErrors) {
            scenarioMap.put(rc.getScenarioId(), IValidationState.hasErrors(currentState.getIndicators()));
        } else if (newRcValidationState instanceof IValidationState.HasWarnings) {
            scenarioMap.put(rc.getScenarioId(), IValidationState.hasWarnings(currentState.getIndicators()));
        }

        // For a calculation-only cost-to-serve result that validated Ok, a scenario that had
        // errors is reset to NoResult; the writes above happen only on errors or warnings, so they
        // never overlap with this one.
        if (currentState instanceof IValidationState.HasErrors && rc instanceof CostToServeData) {
            CostToServeData ctsData = (CostToServeData) rc;
            if (ctsData.isCalculationOnly() && newRcValidationState instanceof IValidationState.Ok) {
                scenarioMap.put(rc.getScenarioId(), IValidationState.noResult());
            }
        }

        // The merged state is written last and replaces the in-progress marker.
        rcMap.put(rc.getId(), newRcValidationState);
    }

    /**
     * Additional ERROR indicators turn an Ok, HasWarnings or HasErrors base into HasErrors with
     * both lists concatenated; additional WARNING indicators keep the base severity and append,
     * and an Ok base becomes HasWarnings. NoResult, Outdated and InProgress bases come back
     * unchanged. For example, a HasWarnings base with two indicators plus one scenario error gives
     * HasErrors with three.
     */
    private IValidationState updateRcValidationState(IValidationState validationState, List<IIndicator<?>> additionalIndicators) {
        IValidationState newValidationState = validationState;
        if (additionalIndicators.isEmpty()) {
            return newValidationState;
        }
        if (additionalIndicators.stream().anyMatch(i -> i.getSeverity().equals(Severity.ERROR))) {
            if (validationState instanceof IValidationState.Ok) {
                newValidationState = IValidationState.hasErrors(additionalIndicators);
            } else if (validationState instanceof IValidationState.HasWarnings || validationState instanceof IValidationState.HasErrors) {
                newValidationState = IValidationState.hasErrors(Stream.concat(
                        validationState.getIndicators().stream(),
                        additionalIndicators.stream()
                        ).
                        collect(Collectors.toList()));
            }
        } else if (additionalIndicators.stream().anyMatch(i -> i.getSeverity().equals(Severity.WARNING))) {
            if (validationState instanceof IValidationState.Ok) {
                newValidationState = IValidationState.hasWarnings(additionalIndicators);
            } else if (validationState instanceof IValidationState.HasWarnings || validationState instanceof IValidationState.HasErrors) {
                List<IIndicator<?>> merged = new ArrayList<>(validationState.getIndicators());
                merged.addAll(additionalIndicators);
                newValidationState = validationState instanceof IValidationState.HasErrors
                        ? IValidationState.hasErrors(merged)
                        : IValidationState.hasWarnings(merged);
            }
        }
        return newValidationState;
    }

    private IValidationState doValidateRcCopy(IExperimentData rc) {
        Scenario scenario = rc.getScenario();
        // Custom types of the scenario's reduced customized persistables are resolved before the
        // generic run is built.
        persistableManager.getPersistables(scenario, true, IPersistableMultiCustomizedObject.class).stream()
                .filter(p -> p instanceof IGenericReducedCustomizedObject)
                .forEach(p -> customTypeManager.resolveCustomType(((IGenericReducedCustomizedObject) p).getCustomType()));
        WhenRcScenarioValidationRun genericRun = new WhenRcScenarioValidationRun(rc, experimentManager, persistableManager, customTypeManager, businessConfiguration);
        IValidationProcessControl validationProcessControl = new UninterruptibleValidationProcessControl();
        genericRun.validate(validationProcessControl);

        RCValidationRun<?> rcValidationRun = new RCValidationRun<>(rc, businessConfiguration);
        // Null is passed for every result except calculation-only cost-to-serve, where the result
        // check is limited to the two named properties.
        List<String> propertyNamesToValidate = null;
        if (rc instanceof CostToServeData && ((CostToServeData) rc).getCalculationMode() == CalculationMode.CALCULATION_ONLY) {
            propertyNamesToValidate = List.of("resultForCalc", "resultPeriod");
        }
        rcValidationRun.validate(propertyNamesToValidate);

        // Indicators from both runs, the generic run first, are reduced to one state.
        return buildNewState(validationProcessControl, genericRun, rcValidationRun);
    }

    /**
     * Overwrites the scenario entry whatever its current state, an in-progress one included.
     */
    public void setScenarioValidationState(Long scenarioId, IValidationState state) {
        scenarioMap.put(scenarioId, state);
    }
}
