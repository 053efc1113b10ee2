/*
 * Turns validation indicators into ApiClassData entries for the frontend. Each entry is named by
 * the indicator's severity text and holds a localized "message" property plus a "source" property
 * that lists ApiIndicator links. processIndicator localizes the message first, resolving message
 * arguments through TableManager readable names, then picks a per-type builder with instanceof
 * checks. Table-backed builders find the table through TableManager.getTableData, take a column
 * index by property name, and take a row index from the persistable's position among the
 * scenario's persistables of that class. Scenario and run configuration indicators carry only a
 * name as table id, with no row or column.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.data.IPersistable;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassData.ApiPropertyData;
import com.garlania.service.api.experiment.ApiARunConfiguration;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.api.table.ApiIndicator;
import com.garlania.service.api.table.ApiPersistableTableMetadataShort;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.validation.indicator.CustomTypeFieldIndicator;
import com.garlania.service.business.validation.indicator.IIndicator;
import com.garlania.service.business.validation.indicator.IndicatorMessageArgument;
import com.garlania.service.business.validation.indicator.PersistableCollectionIndicator;
import com.garlania.service.business.validation.indicator.PersistableFieldIndicator;
import com.garlania.service.business.validation.indicator.PersistableIndicator;
import com.garlania.service.business.validation.indicator.RCFieldIndicator;
import com.garlania.service.business.validation.indicator.RCIndicator;
import com.garlania.service.business.validation.indicator.ScenarioFieldIndicator;
import com.garlania.service.business.validation.indicator.ScenarioIndicator;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.PersistableTableData;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Component;

@Component
class IndicatorProcessHelper {

    private static final String LINK_DESCRIPTION_DELIMITER = ": ";
    private static final String KEY_MESSAGE = "message";
    private static final String KEY_SOURCE = "source";
    private static final String SEVERITY_ERROR = "error";
    private static final String SEVERITY_WARNING = "warning";
    private static final String LABEL_ERROR = "error-label";
    private static final String LABEL_WARNING = "warning-label";
    private static final String LABEL_INFO = "info-label";
    private static final String PROPERTY_NAME_PARAMETERS_ENTRIES = "entries";

    private final IAlxMessageSource messageSource;
    private final PersistableManager persistableManager;
    private final ExperimentManager experimentManager;
    private final TableManager tableManager;
    private final ApiModelMapper mapper;

    /**
     * This is the only constructor, so Spring uses it to inject all five collaborators.
     */
    IndicatorProcessHelper(IAlxMessageSource messageSource, PersistableManager persistableManager,
                           ExperimentManager experimentManager, TableManager tableManager, ApiModelMapper mapper) {
        this.messageSource = messageSource;
        this.persistableManager = persistableManager;
        this.experimentManager = experimentManager;
        this.tableManager = tableManager;
        this.mapper = mapper;
    }

    /**
     * Creates an entity for frontend with indicator data.
     *
     * @param indicator Indicator
     * @param locale    Locale
     * @return Entity containing indicator data
     */
    ApiClassData processIndicator(IIndicator<?> indicator, Locale locale) {
        var indicatorEntity = new ApiClassData();
        // The list must exist before the message and source properties are appended below.
        indicatorEntity.propertiesList = new ArrayList<>();
        // The message is localized with the scenario type, so class-property arguments resolve to
        // that type's readable column names.
        String localizedMessage = messageFrom(
                indicator.getScenario().getType(),
                indicator.getMessageCode(),
                indicator.getMessageArguments(),
                locale);

        // This is the default when the indicator matches none of the types below; it then gets
        // only the source key and no value.
        ApiPropertyData source = new ApiPropertyData();

        // Each branch returns a new property holding a list of ApiIndicator links; only the
        // collection branch needs the locale, for its ProjectUnit message.
        if (indicator instanceof ScenarioIndicator indicatorCasted) {
            source = processScenarioIndicator(indicatorCasted);
        } else if (indicator instanceof ScenarioFieldIndicator indicatorCasted) {
            source = processScenarioFieldIndicator(indicatorCasted);
        } else if (indicator instanceof PersistableIndicator indicatorCasted) {
            source = processPersistableIndicator(indicatorCasted);
        } else if (indicator instanceof PersistableFieldIndicator indicatorCasted) {
            source = processPersistableFieldIndicator(indicatorCasted);
        } else if (indicator instanceof PersistableCollectionIndicator indicatorCasted) {
            source = processPersistableCollectionIndicator(indicatorCasted, locale);
        } else if (indicator instanceof RCIndicator indicatorCasted) {
            source = processRCIndicator(indicatorCasted);
        } else if (indicator instanceof RCFieldIndicator indicatorCasted) {
            source = processRCFieldIndicator(indicatorCasted);
        } else if (indicator instanceof CustomTypeFieldIndicator indicatorCasted) {
            source = processCustomTypeFieldIndicator(indicatorCasted);
        }

        // The key is set after the dispatch so every branch's result carries it, whatever the
        // branch built.
        source.key = KEY_SOURCE;
        // The entity name uses the severity's display text, while each link's labelType comes from
        // the severity's enum name.
        indicatorEntity.name = indicator.getSeverity().getText();

        // The message property comes first and the source property second.
        indicatorEntity.propertiesList.add(new ApiPropertyData(KEY_MESSAGE, localizedMessage, null, false));
        indicatorEntity.propertiesList.add(source);
        return indicatorEntity;
    }

    /**
     * For "Bad value" and a null description it returns "Bad value"; with description "x" it
     * returns "Bad value: x".
     */
    private String createLinkDescriptionMessage(String message, String description) {
        return description != null ? message + LINK_DESCRIPTION_DELIMITER + description : message;
    }

    private String createRCLinkDescriptionMessage(String experiment_name) {
        return experiment_name;
    }

    private ApiPropertyData processScenarioIndicator(ScenarioIndicator scenarioIndicator) {
        var source = new ApiPropertyData();

        // Scenario-level issues have no table row, so the scenario's name is used as table id and
        // the link is not clickable.
        ApiIndicator apiIndicator = createIndicatorWithLabelType(scenarioIndicator.getSeverity().name());
        apiIndicator.tableId = scenarioIndicator.getScenario().getName();
        apiIndicator.linkDescription = scenarioIndicator.getSourceDescription();
        apiIndicator.isClickableLink = false;

        source.value = List.of(apiIndicator);

        return source;
    }

    /**
     * Unites persistable Id and column with link.
     *
     * @param persistableIndicator Persistable indicator
     * @return Source property with the link
     */
    private ApiPropertyData processPersistableIndicator(PersistableIndicator persistableIndicator) {
        var source = new ApiPropertyData();

        ApiIndicator apiIndicator = createIndicatorWithLabelType(persistableIndicator.getSeverity().name());

        // The row is looked up by id among the scenario's persistables of the source's runtime
        // class, the same class used to find the table.
        long persistableId = persistableIndicator.getSource().getId();

        PersistableTableData<IPersistable> td = TableManager.getTableData(
                persistableIndicator.getScenario().getType(), persistableIndicator.getSource().getClass());

        // Whole-object indicators point at the name column; getColumnIndex yields -1 if the table
        // has no property called name.
        apiIndicator.columnIndex = getColumnIndex(td, "name");
        apiIndicator.rowIndex = getRowIndex(persistableIndicator.getScenario(), persistableIndicator.getSource().getClass(), persistableId);
        // The table id comes from the short API metadata mapped from the same table data.
        apiIndicator.tableId = mapper.map(td, ApiPersistableTableMetadataShort.class).id;
        apiIndicator.linkDescription = persistableIndicator.getSourceDescription();

        source.value = List.of(apiIndicator);

        return source;
    }

    /**
     * Unites experiment Id and column with link.
     *
     * @param rcIndicator RC indicator
     * @return Source property with the link
     */
    private ApiPropertyData processRCIndicator(RCIndicator rcIndicator) {
        var source = new ApiPropertyData();

        ApiIndicator apiIndicator = createIndicatorWithLabelType(rcIndicator.getSeverity().name());

        // Loads the run configuration by the source's id and maps it to the API class
        // RunConfigurationUtils picks for it, only to read its name.
        IExperimentData rc = experimentManager.getRC(rcIndicator.getSource().getId());
        ApiARunConfiguration apiRC = mapper.map(rc, (Type) RunConfigurationUtils.getApiRcClass(rc));

        apiIndicator.tableId = apiRC.name;
        apiIndicator.linkDescription = rcIndicator.getSourceDescription();
        // Run configurations are not table rows here, so no row or column is set and the link is
        // not clickable.
        apiIndicator.isClickableLink = false;

        source.value = List.of(apiIndicator);

        return source;
    }

    private ApiPropertyData processRCFieldIndicator(RCFieldIndicator rcFieldIndicator) {
        var source = new ApiPropertyData();

        ApiIndicator apiIndicator = createIndicatorWithLabelType(rcFieldIndicator.getSeverity().name());

        // The source is a pair whose first element identifies the run configuration; the rest
        // follows processRCIndicator.
        IExperimentData rc = experimentManager.getRC(rcFieldIndicator.getSource().getFirst().getId());
        ApiARunConfiguration apiRC = mapper.map(rc, (Type) RunConfigurationUtils.getApiRcClass(rc));

        apiIndicator.tableId = apiRC.name;
        apiIndicator.linkDescription = rcFieldIndicator.getSourceDescription();
        apiIndicator.isClickableLink = false;

        source.value = List.of(apiIndicator);

        return source;
    }

    /**
     * Creates field-related link for field-related Indicator.
     *
     * @param persistableFieldIndicator Field indicator
     * @return Source property with the link
     */
    private ApiPropertyData processPersistableFieldIndicator(PersistableFieldIndicator persistableFieldIndicator) {
        var source = new ApiPropertyData();

        ApiIndicator apiIndicator = createIndicatorWithLabelType(persistableFieldIndicator.getSeverity().name());

        // The table is chosen by the indicator's object class, while the row id below comes from
        // the source pair's first element.
        PersistableTableData<IPersistable> td = TableManager.getTableData(
                persistableFieldIndicator.getScenario().getType(), persistableFieldIndicator.getObject().getClass());

        // An empty argument array yields null here, which falls through to the source pair's
        // property name.
        IndicatorMessageArgument arg = Arrays.stream(persistableFieldIndicator.getMessageArguments()).findFirst().orElse(null);
        String propertyName;

        // A class-property argument names the field directly; otherwise the second element of the
        // source pair is used. propertyName must be non-null, because equalsIgnoreCase is called
        // on it next.
        if (arg instanceof IndicatorMessageArgument.ClassProperty classProperty) {
            propertyName = classProperty.getPropertyName();
        } else if (arg instanceof IndicatorMessageArgument.CustomTypeClassProperty customTypeClassProperty) {
            propertyName = customTypeClassProperty.getPropertyName();
        } else {
            propertyName = persistableFieldIndicator.getSource().getSecond();
        }

        // Parameter entries have no column of their own, so "Entries" or "entries" both map to the
        // customTypeDescription column.
        if (propertyName.equalsIgnoreCase(PROPERTY_NAME_PARAMETERS_ENTRIES)) {
            apiIndicator.columnIndex = getColumnIndex(td, "customTypeDescription");
        } else {
            apiIndicator.columnIndex = getColumnIndex(td, propertyName);
        }

        long persistableId = persistableFieldIndicator.getSource().getFirst().getId();

        apiIndicator.rowIndex = getRowIndex(persistableFieldIndicator.getScenario(), persistableFieldIndicator.getObject().getClass(), persistableId);
        apiIndicator.tableId = mapper.map(td, ApiPersistableTableMetadataShort.class).id;
        apiIndicator.linkDescription = persistableFieldIndicator.getSourceDescription();

        source.value = List.of(apiIndicator);

        return source;
    }

    private ApiPropertyData processScenarioFieldIndicator(ScenarioFieldIndicator scenarioFieldIndicator) {
        var source = new ApiPropertyData();

        ApiIndicator apiIndicator = createIndicatorWithLabelType(scenarioFieldIndicator.getSeverity().name());
        // Like processScenarioIndicator, this uses the scenario name as table id, but it leaves
        // isClickableLink at the ApiIndicator default.
        apiIndicator.tableId = scenarioFieldIndicator.getScenario().getName();
        apiIndicator.linkDescription = scenarioFieldIndicator.getSourceDescription();

        source.value = List.of(apiIndicator);

        return source;
    }

    /**
     * Creates PersistableCollectionIndicator link for frontend usage.
     *
     * @param persistableCollectionIndicator Collection indicator
     * @param locale                         Locale
     * @return Source property with the links
     */
    private ApiPropertyData processPersistableCollectionIndicator(PersistableCollectionIndicator persistableCollectionIndicator, Locale locale) {
        var source = new ApiPropertyData();

        // There are three cases. Individual sources give one link each. With no sources, a source
        // class gives one link to its whole table. Otherwise a description producer gives one
        // plain text entry. With none of these, the list stays empty.
        List<? extends IPersistable> persistableIndicatorList = persistableCollectionIndicator.getSources();
        // The column for every source link comes from the message code's suffix, so a code ending
        // in _name targets the name column.
        String groupName = getGroupNameFrom(persistableCollectionIndicator);

        List<ApiIndicator> indList = new ArrayList<>();

        if (!persistableIndicatorList.isEmpty()) {
            for (IPersistable persistable : persistableIndicatorList) {
                ApiIndicator apiIndicator = createIndicatorWithLabelType(persistableCollectionIndicator.getSeverity().name());

                // Project units get a localized duplicate message with the unit's name instead of
                // a table link, and they are never clickable.
                if (persistable instanceof ProjectUnit) {
                    apiIndicator.linkDescription = messageSource.getMessage(Messages.OnlyScenarioValidationRun_Project_unit_duplicate,
                            new Object[]{persistable.getName()}, locale);
                    apiIndicator.isClickableLink = false;
                    indList.add(apiIndicator);
                } else {
                    // Persistables without a scenario are skipped, since both the table lookup and
                    // the row lookup need it.
                    if (persistable.getScenario() == null) {
                        continue;
                    }

                    PersistableTableData<IPersistable> td = TableManager.getTableData(
                            persistable.getScenario().getType(), persistable.getClass());

                    apiIndicator.columnIndex = getColumnIndex(td, groupName);
                    apiIndicator.rowIndex = getRowIndex(persistable.getScenario(), persistable.getClass(), persistable.getId());
                    apiIndicator.tableId = mapper.map(td, ApiPersistableTableMetadataShort.class).id;
                    // Each link gets a description computed for that particular persistable.
                    apiIndicator.linkDescription = persistableCollectionIndicator.getSourceDescription(persistable);

                    indList.add(apiIndicator);
                }
            }
        } else if (null != persistableCollectionIndicator.getSourceClazz()) {
            ApiIndicator apiIndicator = createIndicatorWithLabelType(persistableCollectionIndicator.getSeverity().name());

            // Here the scenario type is reached through getScenario().getScenario(). Only the
            // table id and the table's display name are set, with no row or column.
            PersistableTableData<IPersistable> td = TableManager.getTableData(
                    persistableCollectionIndicator.getScenario().getScenario().getType()
                    , persistableCollectionIndicator.getSourceClazz());

            apiIndicator.tableId = mapper.map(td, ApiPersistableTableMetadataShort.class).id;
            apiIndicator.linkDescription = td.getTableDisplayName();
            indList.add(apiIndicator);
        } else if (null != persistableCollectionIndicator.getSourceDescriptionProducer()) {
            ApiIndicator apiIndicator = createIndicatorWithLabelType(persistableCollectionIndicator.getSeverity().name());

            Function<Object, String> sourceDescriptionProducer = persistableCollectionIndicator.getSourceDescriptionProducer();
            // The producer is called with null because this case has no source object.
            apiIndicator.linkDescription = sourceDescriptionProducer.apply(null);
            apiIndicator.isClickableLink = false;

            indList.add(apiIndicator);
        }

        // The list may be empty when every source was skipped or no case applied.
        source.value = indList;
        return source;
    }

    private ApiPropertyData processCustomTypeFieldIndicator(CustomTypeFieldIndicator customTypeFieldIndicator) {
        var source = new ApiPropertyData();

        ApiIndicator apiIndicator = createIndicatorWithLabelType(customTypeFieldIndicator.getSeverity().name());

        // The table comes from the class of the source pair's first element, while the row lookup
        // uses the indicator's object class and id.
        PersistableTableData<IPersistable> td = TableManager.getTableData(
                customTypeFieldIndicator.getScenario().getType(),
                customTypeFieldIndicator.getSource().getFirst().getClass());

        // Custom type field issues always point at the customTypeDescription column.
        apiIndicator.columnIndex = getColumnIndex(td, "customTypeDescription");

        long persistableId = customTypeFieldIndicator.getObject().getId();

        // The raw Class cast lets the object's class be passed where a Class of IPersistable is
        // expected.
        apiIndicator.rowIndex = getRowIndex(customTypeFieldIndicator.getScenario(),
                (Class) customTypeFieldIndicator.getObject().getClass(),
                persistableId);

        apiIndicator.tableId = mapper.map(td, ApiPersistableTableMetadataShort.class).id;
        apiIndicator.linkDescription = customTypeFieldIndicator.getSourceDescription();

        source.value = List.of(apiIndicator);

        return source;
    }

    /**
     * Gets group name from message code: the part after the last underscore.
     */
    @NotNull
    private String getGroupNameFrom(PersistableCollectionIndicator persistableCollectionIndicator) {
        // "X_Duplicate_name" splits into three parts and returns "name"; a code with no underscore
        // is returned whole.
        String[] split = persistableCollectionIndicator.getMessageCode().split("_");
        return split[split.length - 1];
    }

    private ApiIndicator createIndicatorWithLabelType(String severityName) {
        ApiIndicator apiIndicator = new ApiIndicator();
        // Matching is by enum name, ignoring case: ERROR gives error-label, WARNING gives
        // warning-label, and any other name gives info-label.
        if (severityName.equalsIgnoreCase(SEVERITY_ERROR)) {
            apiIndicator.labelType = LABEL_ERROR;
        } else if (severityName.equalsIgnoreCase(SEVERITY_WARNING)) {
            apiIndicator.labelType = LABEL_WARNING;
        } else {
            apiIndicator.labelType = LABEL_INFO;
        }
        return apiIndicator;
    }

    private Integer getColumnIndex(PersistableTableData<IPersistable> td, String columnName) {
        // Collects the table's property names in order and returns the position of columnName.
        // Properties id, name, type give 1 for name. The match is case-sensitive, and a missing
        // name gives -1.
        return td
                .getProperties()
                .stream()
                .map(ColumnData::getPropertyName)
                .collect(Collectors.toList())
                .indexOf(columnName);
    }

    private Integer getRowIndex(Scenario scenario, Class<? extends IPersistable> clazz, long persistableId) {
        // Loads every persistable of the class in the scenario and returns the id's position in
        // that list, or -1 if absent; this list is loaded again for each link built.
        return persistableManager.getPersistables(scenario, clazz)
                .stream()
                .map(IModelObject::getId)
                .collect(Collectors.toList())
                .indexOf(persistableId);
    }

    private String[] getMessageArguments(ScenarioType type, IndicatorMessageArgument[] arguments, Locale locale) {
        // Each argument becomes one string in the same order, so positional placeholders in the
        // message line up.
        return Arrays.stream(arguments).map(arg -> {
            if (arg instanceof IndicatorMessageArgument.StringValue stringValue) {
                return stringValue.getValue();
            } else if (arg instanceof IndicatorMessageArgument.ClassProperty classProperty) {
                var readableNameAsMessageCode = tableManager.getReadableName(
                        type, classProperty.getTargetClass(), classProperty.getPropertyName());

                // With no readable name, control falls to the next check and finally to
                // arg.toString().
                if (readableNameAsMessageCode != null) {
                    return messageSource.getMessage(readableNameAsMessageCode, locale);
                }
            }
            // This is a separate if, so a ClassProperty without a readable name also passes
            // through here before the toString fallback.
            if (arg instanceof IndicatorMessageArgument.CustomTypeClassProperty customTypeClassProperty) {
                var readableNameAsMessageCode = tableManager.getReadableName(
                        type, customTypeClassProperty.getTargetClass(), customTypeClassProperty.getPropertyName());

                if (readableNameAsMessageCode != null) {
                    return messageSource.getMessage(readableNameAsMessageCode, locale);
                }
            }
            // This is the fallback for any argument not resolved above.
            return arg.toString();
        }).toArray(String[]::new);
    }

    private String messageFrom(ScenarioType type, String messageCode, IndicatorMessageArgument[] messageArguments,
                               Locale locale) {
        // The arguments are resolved with the same locale before they are substituted into the
        // localized message.
        return messageSource.getMessage(messageCode, getMessageArguments(type, messageArguments, locale), locale);
    }
}
