/*
 * Turns validation annotations on domain classes into indicator objects collected for one
 * scenario. Reflection scans a class and its superclasses for ValidationClass and ValidationField
 * annotations and caches the resulting entries per class in static maps shared by every run; each
 * lookup then filters them through the subclass's isAppliable. Rules built from the annotation
 * enums are applied to an object, and the IStatus they return is flattened by processStatus, which
 * turns each non-OK Status leaf into an indicator through a supplier chosen by the target kind
 * (scenario, persistable, field, collection, experiment data or custom type). Message arguments
 * are mapped to indicator arguments on the way, and all indicators accumulate in the run's own
 * list.
 */
package com.garlania.service.business.validation;

import com.garlania.data.IPersistable;
import com.garlania.data.custom_type.ParameterEntity;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.IStatus;
import com.garlania.data.util.MultiStatus;
import com.garlania.data.validation.ValidationClass;
import com.garlania.data.validation.ValidationClassRuleEnum;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.validation.indicator.CustomTypeFieldIndicator;
import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.business.validation.indicator.IIndicatorSupplier;
import com.garlania.service.business.validation.indicator.IndicatorMessageArgument;
import com.garlania.service.business.validation.indicator.PersistableCollectionIndicator;
import com.garlania.service.business.validation.indicator.PersistableFieldIndicator;
import com.garlania.service.business.validation.indicator.PersistableIndicator;
import com.garlania.service.business.validation.indicator.RCFieldIndicator;
import com.garlania.service.business.validation.indicator.ScenarioFieldIndicator;
import com.garlania.service.business.validation.indicator.ScenarioIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

/**
 * Each instance is stateful: indicators keep accumulating across calls, so one run serves one pass
 * over one scenario.
 */
abstract class AValidationRun {

    private static final Logger LOGGER = LoggerFactory.getLogger(AValidationRun.class);

    /**
     * Per-class cache of field annotation entries, filled on first lookup by getFieldEntries and
     * never cleared here; it holds every entry for the class whether or not it applies to a given
     * run.
     */
    private static final Map<Class<?>, List<ValidationFieldEntry>> FIELD_ENTRIES = new HashMap<>();
    /**
     * Same cache for class-level annotation entries, filled by getClassEntries.
     */
    private static final Map<Class<?>, List<ValidationClassEntry>> CLASS_ENTRIES = new HashMap<>();

    protected final Scenario scenario;

    /**
     * Results of this run; every process method appends here, in the order statuses are processed.
     */
    protected final List<IIndicator<?>> indicators;
    protected final BusinessConfiguration businessConfiguration;

    AValidationRun(Scenario scenario, BusinessConfiguration businessConfiguration) {

        this.scenario = scenario;
        this.businessConfiguration = businessConfiguration;
        indicators = new ArrayList<>();
    }

    /**
     * Subclasses decide which cached entries apply to this run; rejected entries stay in the
     * shared caches and are only left out of the lists returned by the lookups.
     */
    protected abstract boolean isAppliable(AValidationEntry entry);

    /**
     * Returns the live list, not a copy, so indicators added after the call also show up in it.
     */
    public List<IIndicator<?>> getIndicators() {

        return indicators;
    }

    /**
     * Checks the custom type held under fieldName in three stages. An empty type adds an error
     * only when canBeEmpty is false; an unresolved type adds an error and nothing more; a resolved
     * type has its instance validated, followed by every element of each collection-valued
     * parameter.
     */
    protected <T extends IGenericMultiCustomizedObject> void validateCustomType(T persistable, String fieldName, boolean canBeEmpty, IIndicatorSupplier indicatorSupplier) {

        if (persistable.isCustomTypeEmpty(fieldName)) {

            if (!canBeEmpty) {
                indicators.add(indicatorSupplier.get(Status.error(Messages.AValidationRun_type_not_specified)));
            }

            // Return even when empty is allowed, so nothing tries to resolve or inspect a type
            // that is not set.
            return;
        }

        if (!persistable.isCustomTypeResolved(fieldName)) {

            indicators.add(indicatorSupplier.get(Status.error(Messages.AValidationRun_extension_type_not_found)));
        } else {
            validateCustomTypeObject(persistable, fieldName, persistable.getCustomTypeInstance(fieldName));

            // Only collection-valued parameters are scanned, element by element; scalar parameter
            // values are not validated here, and null elements are skipped by
            // validateCustomTypeObject.
            persistable.getCustomType(fieldName).getParameters().stream()
                    .map(ParameterEntity::getValue)
                    .filter(Collection.class::isInstance)
                    .flatMap(c -> ((Collection<?>) c).stream())
                    .forEach(v -> validateCustomTypeObject(persistable, fieldName, v));
        }
    }

    /**
     * Uses the runtime class of o, so an instance of a subclass also gets the rules declared on
     * its superclasses.
     */
    private <T extends IGenericMultiCustomizedObject> void validateCustomTypeObject(T persistable, String customTypePropertyName, Object o) {
        if (o == null) {
            return;
        }
        // Class-level results are reported against the owning persistable and the custom type
        // property through processFieldStatus, which throws UnsupportedOperationException unless
        // persistable is an IPersistable or an IExperimentData.
        getClassEntries(o.getClass()).forEach(e -> processFieldStatus(e.getRule().apply(scenario, o), persistable, customTypePropertyName));
        // Field-level rules receive the object, the property name, the value read through
        // PropertyUtil and the PLE flag from the configuration; results become indicators naming
        // both the owner property and the inner property.
        getFieldEntries(o.getClass()).forEach(e -> processCustomTypeFieldStatus(e.getRule().apply(scenario, o, e.getPropertyName(), PropertyUtil.getPropertyValue(o, e.getPropertyName()), businessConfiguration.isPLE()), persistable, customTypePropertyName, e.getPropertyName()));
    }

    /**
     * IPersistable is tested first, so an object that is also IExperimentData gets a persistable
     * field indicator.
     */
    protected void processFieldStatus(IStatus status, Object object, String propertyName) {
        if (object instanceof IPersistable) {
            processPersistableFieldStatus(status, (IPersistable) object, propertyName);
        } else if (object instanceof IExperimentData) {
            processRCFieldStatus(status, (IExperimentData) object, propertyName);
        } else {
            throw new UnsupportedOperationException();
        }
    }

    protected <T extends IGenericMultiCustomizedObject> void processCustomTypeFieldStatus(IStatus status, T persistable, String customTypePropertyName, String customTypeClassPropertyName) {

        processStatus(status, s -> new CustomTypeFieldIndicator(scenario, persistable, customTypePropertyName, customTypeClassPropertyName, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer(), handlePlaceholdersCustomTypes(s, customTypeClassPropertyName, persistable.getClass())));
    }

    protected void processRCFieldStatus(IStatus status, IExperimentData rc, String propertyName) {

        processStatus(status, s -> new RCFieldIndicator(scenario, rc, propertyName, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer()));
    }

    /**
     * Walks a status tree depth first; each non-OK Status leaf yields exactly one indicator from
     * the supplier, in order. A MultiStatus is expanded recursively, and a status of any other
     * type adds nothing.
     */
    protected void processStatus(IStatus status, IIndicatorSupplier indicatorSupplier) {

        // Compared by identity with the shared OK instance, so an OK status stops here before any
        // type check.
        if (status != Status.OK) {
            if (status instanceof Status) {
                indicators.add(indicatorSupplier.get((Status) status));
            } else if (status instanceof MultiStatus) {
                ((MultiStatus) status).getStatuses().forEach(s -> processStatus(s, indicatorSupplier));
            }
        }
    }

    /**
     * Builds the entry list once per class and caches it unfiltered, then returns a new filtered
     * list on every call, so callers can change the result without touching the cache.
     */
    protected List<ValidationClassEntry> getClassEntries(Class<?> cls) {

        return CLASS_ENTRIES.computeIfAbsent(cls, key -> {
            List<ValidationClassEntry> entries = new ArrayList<>();
            analyseClassOnClassEntries(cls, entries);
            return entries;
        }).stream().filter(this::isAppliable).collect(Collectors.toList());
    }

    /**
     * Recurses to the top before adding, so entries run from the highest superclass down to cls
     * itself; Object ends the recursion and contributes nothing.
     */
    private static void analyseClassOnClassEntries(Class<?> cls, List<ValidationClassEntry> entries) {

        if (cls != Object.class) {
            analyseClassOnClassEntries(cls.getSuperclass(), entries);
            addClassEntry(cls, entries);
        }
    }

    /**
     * getAnnotationsByType also returns repeated annotations, so one class can add several
     * entries.
     */
    private static void addClassEntry(Class<?> cls, List<ValidationClassEntry> entries) {

        Arrays.stream(cls.getAnnotationsByType(ValidationClass.class))
                .map(a -> new ValidationClassEntry(a.scenarioType(), a.experimentType(), a.excludedExperimentType(), getRule(a.rule())))
                .forEach(entries::add);
    }

    /**
     * Same caching and per-run filtering as getClassEntries, but for annotated fields.
     */
    protected List<ValidationFieldEntry> getFieldEntries(Class<?> cls) {

        return FIELD_ENTRIES.computeIfAbsent(cls, key -> {
            List<ValidationFieldEntry> entries = new ArrayList<>();
            analyseClassOnFieldEntries(cls, entries);
            return entries;
        }).stream().filter(this::isAppliable).collect(Collectors.toList());
    }

    private static void analyseClassOnFieldEntries(Class<?> cls, List<ValidationFieldEntry> entries) {

        if (cls != Object.class) {

            analyseClassOnFieldEntries(cls.getSuperclass(), entries);
            analyseFieldsOnFieldEntries(cls, entries);
        }
    }

    /**
     * Uses declared fields, so private fields count too, while inherited fields come from the
     * superclass recursion rather than from here.
     */
    private static void analyseFieldsOnFieldEntries(Class<?> cls, List<ValidationFieldEntry> entries) {

        for (Field field : cls.getDeclaredFields()) {

            addFieldEntry(field, entries);
        }
    }

    private static void addFieldEntry(Field field, List<ValidationFieldEntry> entries) {

        // The property name defaults to the field name: a field label with an empty
        // overriddenPropertyName yields label, while an overriddenPropertyName of title yields
        // title.
        Arrays.stream(field.getAnnotationsByType(ValidationField.class))
                .map(a -> new ValidationFieldEntry(a.scenarioType(), a.experimentType(), a.excludedExperimentType(), StringUtils.isEmpty(a.overriddenPropertyName()) ? field.getName() : a.overriddenPropertyName(), field, getRule(a.rule())))
                .forEach(entries::add);
    }

    /**
     * Wraps the enum in a lazy rule: the factory is asked for a rule on every apply, not once when
     * the entry is built.
     */
    protected static ValidationFieldRule<Object, Object> getRule(ValidationFieldRuleEnum e) {

        return (s, o, propertyName, value, isPle) -> {
            try {
                return ((ValidationFieldRule) ValidationFieldRuleFactory.create(e)).apply(s, o, propertyName, value, isPle);
            } catch (Exception ex) {
                LOGGER.debug("Exception", ex);
                // Any failure in creating or applying the rule is logged at debug level and
                // counted as OK, so it produces no indicator.
                return Status.OK;
            }
        };
    }

    /**
     * Class-level counterpart of the field rule wrapper, with the same creation on every apply and
     * the same failure-to-OK handling.
     */
    private static ValidationClassRule<Object> getRule(ValidationClassRuleEnum e) {

        return (s, o) -> {
            try {
                return ((ValidationClassRule) ValidationClassRuleFactory.create(e)).apply(s, o);
            } catch (Exception ex) {
                LOGGER.debug("Exception", ex);
                return Status.OK;
            }
        };
    }

    /**
     * Scenario indicators accept only plain string arguments; handleArgumentsAsStrings throws for
     * any other argument kind.
     */
    protected void processScenarioStatus(IStatus status) {

        processStatus(status, s -> new ScenarioIndicator(scenario, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer(),
                handleArgumentsAsStrings(s.getArgs())));
    }

    protected void processScenarioFieldStatus(IStatus status, String propertyName) {

        processStatus(status, s -> new ScenarioFieldIndicator(scenario, propertyName, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer(),
                handleArgumentsAsStrings(s.getArgs())));
    }

    protected <T extends IPersistable> void processPersistableStatus(IStatus status, T persistable) {

        processStatus(status, s -> new PersistableIndicator(scenario, persistable, s.getSeverity(), s.getMessageCode(), s.getSourceDescriptionProducer()));
    }

    /**
     * A status that names a source class and at least one source is reported as a collection
     * indicator for those sources instead of a field indicator on persistable.
     */
    protected <T extends IPersistable> void processPersistableFieldStatus(IStatus status, T persistable, String propertyName) {

        processStatus(status, s -> {
            if (null != s.getSourceClazz() && !CollectionUtils.isEmpty(s.getSources())) {
                return persistableCollectionIndicator(s);
            } else {
                return persistableFieldIndicator(s, persistable, propertyName);
            }
        });
    }

    /**
     * Every leaf becomes a collection indicator built from the status's own source class and
     * sources, with string-only arguments.
     */
    protected void processPersistableListStatus(IStatus status) {

        processStatus(status, this::persistableCollectionIndicator);
    }

    private <T extends IPersistable> PersistableFieldIndicator persistableFieldIndicator(Status status, T persistable, String propertyName) {
        return new PersistableFieldIndicator(scenario, persistable, propertyName, status.getSeverity(), status.getMessageCode(), status.getSourceDescriptionProducer(), handlePlaceholders(status, propertyName, persistable.getClass()));
    }

    private <T extends IPersistable> PersistableCollectionIndicator persistableCollectionIndicator(Status status) {
        return new PersistableCollectionIndicator(scenario, status.getSourceClazz(), status.getSources(),
                status.getSeverity(), status.getMessageCode(), status.getSourceDescriptionProducer(), handleArgumentsAsStrings(status.getArgs()));
    }

    /**
     * Maps arguments for a custom type owner: a string value stays as it is, a Property
     * placeholder becomes a reference to propertyName on persistableClass, and anything else falls
     * back to asString. For example, [StringValue a, Property] gives [string a, custom type
     * property reference].
     */
    protected <T extends IGenericMultiCustomizedObject> IndicatorMessageArgument[] handlePlaceholdersCustomTypes(Status status, String propertyName, Class<T> persistableClass) {

        return Arrays.stream(status.getArgs())
                .map(arg -> {
                    if (arg instanceof StatusMessageArgument.StringValue) {
                        return IndicatorMessageArgument.ofString(((StatusMessageArgument.StringValue) arg).getValue());
                    } else if (arg instanceof StatusMessageArgument.Property) {
                        return IndicatorMessageArgument.ofCustomTypeClassProperty(persistableClass, propertyName);
                    }
                    return IndicatorMessageArgument.ofString(arg.asString());
                })
                .toArray(IndicatorMessageArgument[]::new);
    }

    /**
     * Same mapping as for custom types, but a Property placeholder becomes a plain class property
     * reference; the placeholder's own content is ignored in favour of propertyName.
     */
    protected <T extends IPersistable> IndicatorMessageArgument[] handlePlaceholders(Status status, String propertyName, Class<T> persistableClass) {

        return Arrays.stream(status.getArgs())
                .map(arg -> {
                    if (arg instanceof StatusMessageArgument.StringValue) {
                        return IndicatorMessageArgument.ofString(((StatusMessageArgument.StringValue) arg).getValue());
                    } else if (arg instanceof StatusMessageArgument.Property) {
                        return IndicatorMessageArgument.ofClassProperty(persistableClass, propertyName);
                    }
                    return IndicatorMessageArgument.ofString(arg.asString());
                })
                .toArray(IndicatorMessageArgument[]::new);
    }

    /**
     * Only string values are accepted; the first argument of any other kind throws
     * IllegalArgumentException, which propagates out of processStatus and the caller.
     */
    protected IndicatorMessageArgument[] handleArgumentsAsStrings(StatusMessageArgument[] args) {
        return Arrays.stream(args)
                .map(arg -> {
                    if (arg instanceof StatusMessageArgument.StringValue) {
                        return IndicatorMessageArgument.ofString(((StatusMessageArgument.StringValue) arg).getValue());
                    }
                    throw new IllegalArgumentException("Argument type '" + arg.getClass() + "' is not expected");
                })
                .toArray(IndicatorMessageArgument[]::new);
    }

    /**
     * Experiment data variant, where a Property placeholder is replaced by the bare property name
     * as text.
     */
    protected IndicatorMessageArgument[] handleRCPlaceholders(Status status, String propertyName) {

        return Arrays.stream(status.getArgs())
                .map(arg -> {
                    if (arg instanceof StatusMessageArgument.StringValue) {
                        return IndicatorMessageArgument.ofString(((StatusMessageArgument.StringValue) arg).getValue());
                    } else if (arg instanceof StatusMessageArgument.Property) {
                        return IndicatorMessageArgument.ofString(propertyName);
                    }
                    return IndicatorMessageArgument.ofString(arg.asString());
                })
                .toArray(IndicatorMessageArgument[]::new);
    }


}
