/*
 * Runs the validation rules for one scenario in a fixed order: class rules on the scenario, field
 * rules on its properties, class and field rules on each persistable, then custom-type fields of
 * multi-customized persistables. Rules come from the inherited getClassEntries and
 * getFieldEntries, and each resulting status goes to the matching inherited process method. The
 * process control is polled before the run, before each persistable and before the custom-type
 * step, and termination stops further work without undoing what was already done.
 */
package com.garlania.service.business.validation;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableList;
import com.garlania.data.custom_type_multi.IGenericReducedCustomizedObject;
import com.garlania.data.custom_type_multi.IPersistableMultiCustomizedObject;
import com.garlania.data.experiment.ExperimentTimeType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.initial_state.IInitialObject;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.IStatus;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.validation.indicator.PersistableFieldIndicator;
import com.garlania.service.business.validation.processcontrol.IValidationProcessControl;

import jakarta.validation.constraints.NotNull;

import java.util.Arrays;
import java.util.List;

abstract class AScenarioValidationRun extends AValidationRun {
    private final ExperimentManager experimentManager;
    private final PersistableManager persistableManager;
    private final CustomTypeManager customTypeManager;

    protected AScenarioValidationRun(Scenario scenario,
                                  ExperimentManager experimentManager,
                                  PersistableManager persistableManager,
                                  CustomTypeManager customTypeManager,
                                  BusinessConfiguration businessConfiguration){
        super(scenario, businessConfiguration);

        this.customTypeManager = customTypeManager;
        this.experimentManager = experimentManager;
        this.persistableManager = persistableManager;
    }

    /**
     * Once this first check passes, all scenario-level rules run to completion; a termination is
     * noticed only between persistables and before the custom-type step.
     */
    public void validate(@NotNull IValidationProcessControl validationProcessControl) {
        if(validationProcessControl.isTerminated())
            return;

        getClassEntries(Scenario.class).forEach(e -> processScenarioStatus(e.getRule().apply(scenario, scenario)));

        getFieldEntries(Scenario.class).forEach(e -> {
            // a list of persistables is validated as a whole list
            if (e.getField().getType() == List.class &&
                    ReflectionUtil.isGenericClassExtends(e.getField(), IPersistable.class)) {

                // For a List field whose element type extends IPersistable, the rule gets the
                // collection from getPersistablesInclParentFilterExcluded for that element class
                // instead of the field's own value.
                Class<IPersistable> persistableCls = ReflectionUtil.getGenericClass(e.getField());
                PersistableList<? extends IPersistable> persistables = scenario.getPersistablesInclParentFilterExcluded(persistableCls);

                IStatus status = e.getRule().apply(scenario, scenario, e.getPropertyName(), persistables, businessConfiguration.isPLE());
                processPersistableListStatus(status);
            } else {
                // Other fields pass the property value read from the scenario by name, and the
                // status is tied to that property.
                IStatus status = e.getRule().apply(scenario, scenario, e.getPropertyName(), PropertyUtil.getPropertyValue(scenario, e.getPropertyName()), businessConfiguration.isPLE());
                processScenarioFieldStatus(status, e.getPropertyName());
            }
        });

        validatePersistables(validationProcessControl);

        if(validationProcessControl.isTerminated())
            return;

        validatePersistableCustomTypes();
    }

    private void validatePersistables(@NotNull IValidationProcessControl validationProcessControl) {
        // Class rules run before field rules for each persistable, and a persistable rejected by
        // persistableNeedsValidation gets neither.
        for(IPersistable p : scenario.getPersistablesInclParentFilterExcluded(IPersistable.class)) {
            if(validationProcessControl.isTerminated())
                break;

            if(persistableNeedsValidation(p)){
                getClassEntries(p.getClass()).forEach(e -> {
                    processPersistableStatus(e.getRule().apply(scenario, p), p);
                });

                getFieldEntries(p.getClass()).forEach(e -> {
                    // Field values are read through PersistableManager.getValue with the scenario,
                    // not with PropertyUtil as for scenario fields.
                    IStatus status = e.getRule().apply(scenario, p, e.getPropertyName(), PersistableManager.getValue(scenario, p, e.getPropertyName()), businessConfiguration.isPLE());
                    processPersistableFieldStatus(status, p, e.getPropertyName());
                });
            }
        }
    }

    /**
     * An initial object counts only when some run configuration starts from the initial state and
     * names the same state: with configurations starting at S1 and S2, an object of S3 is skipped.
     * Run configurations are fetched again for every initial object, and all other persistables
     * always count.
     */
    protected boolean persistableNeedsValidation(IPersistable p) {
        if(p instanceof IInitialObject) {
            List<IExperimentData> runConfigurations = experimentManager.getRunConfigurations(scenario, false);
            return runConfigurations.stream().anyMatch(rc -> rc.getTimeTypeStart() == ExperimentTimeType.InitialState && rc.getInitialState() != null && rc.getInitialState().equals(((IInitialObject)p).getInitialState()));
         } else {
            return true;
         }
    }

    /**
     * The first pass resolves the custom type of every reduced object before the second pass
     * validates any field. Each status from the second pass becomes a PersistableFieldIndicator
     * holding the persistable, the field name, severity, message code and source description, with
     * placeholders filled for the persistable's class.
     */
    private void validatePersistableCustomTypes() {
        // Resolve the custom types of the reduced customized objects first.
        persistableManager.getPersistables(scenario, true, IPersistableMultiCustomizedObject.class).stream().
                filter(IGenericReducedCustomizedObject.class::isInstance).
                forEach(p -> customTypeManager.resolveCustomType(((IGenericReducedCustomizedObject<?>) p).getCustomType()));

        // Validate every custom-type field of the multi-customized persistables.
        persistableManager.getPersistables(scenario, true, IPersistableMultiCustomizedObject.class).
                forEach(p -> Arrays.stream(p.getCTFieldNames()).forEach(fieldName ->
                        validateCustomType(p, fieldName, false, s -> new PersistableFieldIndicator(scenario, p, fieldName, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer(), handlePlaceholders(s, fieldName, p.getClass())))));
    }
}
