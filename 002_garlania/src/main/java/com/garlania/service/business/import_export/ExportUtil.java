/*
 * Holds the shared sheet names, header arrays, limits and formatters used by spreadsheet and
 * database import/export, plus static helpers built on them. Reflection decides which fields of a
 * data class are exported inline, and how each property is classified as simple, multi-value,
 * image or custom-type. Fields that go to their own page are mapped to a sheet name and an element
 * class. Table names are shortened to the Excel sheet limit or turned into lowercase database
 * names with the EXPORT_ prefix and a localized scenario short name. Ordered column-type maps are
 * built for database tables.
 */
package com.garlania.service.business.import_export;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.AFacilityGroup;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.database.ColumnType;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.experiment.ExperimentData;
import com.garlania.data.experiment.comparison.ComparisonExperimentData;
import com.garlania.data.experiment.custom.CustomExperimentData;
import com.garlania.data.experiment.processing.IExperimentPostProcessor;
import com.garlania.data.experiment.processing.IExperimentPreProcessor;
import com.garlania.data.experiment.variation.IAccessor;
import com.garlania.data.experiment.variation.IVariator;
import com.garlania.data.experiment.variation.Variation;
import com.garlania.data.import_export.ExportSettings;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.PropertyValueType;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataID;
import com.garlania.data.kpi.KpiMetric;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.StatisticsConfiguration;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.persistence.Transient;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Workbook;
import org.jetbrains.annotations.NotNull;

/**
 * Stateless holder: every member is static, so the helpers share only the constant sets and maps
 * declared below.
 */
@Slf4j
public class ExportUtil {

    //USED ONLY FOR OLD VERSIONS (possibly will not have to be used)
    public static final String ALX_SETTINGS_PAGE_NAME_OLD_VERSIONS = "ALXSettings";

    /*
     NEW VERSION PAGE NAMES FOR PROPERTIES WITH DIFFERENT TYPES
    */

    //PROPERTIES
    public static final String SCENARIO_SETTINGS_PAGE_NAME = "Scenario settings";

    public static final String AGENDA_PAGE_NAME = "Agenda";

    //FOR MULTIVALUES
    public static final String MULTI_VALUE_HEADER = "Col ";

    //ROW
    public static final String ID_COLUMN_NAME = "ID";

    /**
     * Key-value page names like this one are matched in generateDatabaseTableHeadersMap to choose
     * the fixed header row for the database table.
     */
    public static final String EXPERIMENTS_SHEET_NAME = "Experiments";

    /**
     * These experiment sheet names are returned by getExperimentPageNameByFieldName for fields
     * exported on separate pages, and they also select header arrays in
     * generateDatabaseTableHeadersMap.
     */
    public static final String EXPERIMENTS_STATISTICS_SETTINGS_SHEET_NAME = "Experiment Statistics Settings";

    public static final String EXPERIMENTS_DASHBOARD_SHEET_NAME = "Experiment Dashboards";
    public static final String EXPERIMENTS_METRICS_SHEET_NAME = "Experiment Metrics";

    //EXPERIMENT OLD THINGS
    public static final String LMO_SITES_EXCLUDED_SHEET_NAME = "LMO Sites Excluded";

    public static final String LMO_VEHICLE_TYPES_SHEET_NAME = "LMO Vehicle Types Excluded";

    public static final String LMO_PRODUCTS_EXCLUDED_SHEET_NAME = "LMO Products Excluded";


    public static final String EXPERIMENTS_VARIATIONS_SHEET_NAME = "Variations";

    public static final String EXPERIMENTS_PROCESSORS_SHEET_NAME = "Experiment Processors";


    public static final String PROJECT_UNITS_SHEET_NAME = "Project Units";

    public static final String PROJECT_UNIT_CONVERSIONS_SHEET_NAME = "Project Unit Conversions";

    public static final String ICONS_SHEET_NAME = "Icons";

    public static final String DCS_AND_FACTORIES_SHEET_NAME = "DCs and Factories";

    public static final String DISTRIBUTION_CENTERS_SHEET_NAME = "Distribution Centers";

    public static final String FACTORIES_SHEET_NAME = "Factories";

    public static final String CUSTOMERS_SHEET_NAME = "Customers";

    public static final String SUPPLIERS_SHEET_NAME = "Suppliers";

    public static final String FACILITY_EXPENSES_SHEET_NAME = "Facility Expenses";

    public static final String CO2_FROM_FACILITIES_SHEET_NAME = "CO2 from Facilities";

    /**
     * Matched in generateDatabaseTableHeadersMap, where a key-value table with this name gets the
     * two-column PROPERTY_VALUE_HEADER.
     */
    public static final String INITIAL_STATES_PAGE_NAME = "Initial States";

    public static final String EXTERNAL_TABLE_PAGE_NAME = "External table";

    public static final String GFA_DESTINATIONS = "GFA Destinations";

    /**
     * The superscript three is paired with the plain digit that replaces it where the superscript
     * is swapped out of unit text.
     */
    public static final String CUBIC_UPPER_INDEX = "³";
    public static final CharSequence CUBIC_REPLACEMENT_UPPER_INDEX = "3";

    /*
    CUSTOM PARAMETERS
    */
    private static final String CUSTOM_PARAMETERS_ENTRIES_TABLE_NAME = "EXPORT_%s_CUSTOM_PARAMETERS_ENTRIES";

    /*
    LCC
    */
    public static final String LCC_STEP_FUNCTIONS_PAGE_NAME = "Step Functions";
    public static final String LCC_PIECEWISE_FUNCTIONS_PAGE_NAME = "Piecewise Functions";
    public static final String LCC_LIMITER_EXPRESSIONS_PAGE_NAME = "Limiter Expressions";
    public static final String LCC_LINEAR_EXPRESSIONS_PAGE_NAME = "Linear Expressions";
    public static final String LCC_LINEAR_VARIABLES_PAGE_NAME = "Linear Expression Variables";
    public static final String LINEAR_EXPRESSIONS_PAGE_NAME_ENDING = "Expressions";


    /*
    ICONS PROPERTIES NAMES
    */
    public static final String ICON_X_2_PROPERTY = "Icon x 2";
    public static final String ICON_X_1_5_PROPERTY = "Icon x 1.5";
    public static final String ORIGINAL_ICON_PROPERTY = "Original Icon";
    public static final String FACILITY_TYPE_PROPERTY = "Facility Type";
    public static final String ICON_RED_PROPERTY = "Red";
    public static final String ICON_GREEN_PROPERTY = "Green";
    public static final String ICON_BLUE_PROPERTY = "Blue";

    /*
    Scenario settings new properties
    */

    public static final String CO2_EMISSIONS_PROPERTY = "CO2 Emissions";

    /*
    Scenario Expenses properties
    */
    public static final String EXPENSE_TYPE_PROPERTY = "Expense Type";

    public static final String PARAMETER_VALUE_COLUMN_NAME = "Value";
    /**
     * Extra value column used by key-value headers; the statistics and dashboard header arrays
     * spell the same text literally rather than referencing this constant.
     */
    public static final String ADDITIONAL_PARAMETER_VALUE_COLUMN_NAME = "Value 1"; //for keyValue headers

    public static final String[] PROPERTY_VALUE_HEADER = {"Property", "Value"};
    /**
     * The order within each header array becomes the database column order after the leading
     * Scenario column, because generateDatabaseTableHeadersMap inserts the entries into a
     * LinkedHashMap in array order.
     */
    public static final String[] EXPERIMENT_HEADERS = {"Experiment", "Property", "Value", ADDITIONAL_PARAMETER_VALUE_COLUMN_NAME};
    public static final String[] EXPERIMENT_STATISTICS_SETTINGS_HEADERS = {"Experiment", "Statistics Name", "Property", "Value", "Value 1"};
    public static final String[] EXPERIMENT_METRICS_HEADERS = {"Experiment", "Metric Index", "Property", "Value"};

    public static final String DASHBOARD_CHART_ID_COLUMN_NAME = "Chart ID";
    public static final String[] EXPERIMENT_DASHBOARD_HEADERS = {"Experiment", "Page Name", "Chart Name", DASHBOARD_CHART_ID_COLUMN_NAME, "Property", "Value", "Value 1"};
    public static final String[] EXPERIMENT_VARIATIONS_HEADERS = {"Experiment", "Variation ID", "Property", "Parameter", "Value"};
    public static final String[] EXPERIMENT_PROCESSORS_HEADERS = {"Experiment", "Processor Type", "Property", "Value"};
    public static final String[] PROJECT_UNITS_HEADERS = {"Enabled Units", "Unit Type"};
    /**
     * Five entries, which matches the 5 multi-value columns that getMultiValueColumnsAmount
     * returns for the project unit conversions sheet.
     */
    public static final String[] PROJECT_UNIT_CONVERSIONS_HEADERS = {"Unit From", "Coefficient From", "", "Unit To", "Coefficient To"};
    public static final String[] GFA_DESTINATIONS_HEADERS = {"Experiment", "Property", "Value"};


    /**
     * Header for the custom parameter entries table, whose database name comes from
     * getDatabaseCustomParametersEntriesTableName.
     */
    public static final String[] CUSTOM_PARAMETERS_ENTRIES_HEADERS = {"Table Name", "Object ID", "Object Parameter", "Parameter", PARAMETER_VALUE_COLUMN_NAME};

    /*
    External table headers
    */
    public static final String[] EXTERNAL_TABLE_SETTINGS_HEADERS = {"Scenario", "External table name", "Parameter", "Value"};

    public static final String CUSTOM_TYPE_PARAMETER_NAME = "Object type";


    public static final int MAX_ROWS_ON_SHEET_AMOUNT = 1000000;
    /**
     * Excel's maximum sheet-name length; getExportableExcelTableName shortens any longer name to
     * fit.
     */
    public static final int EXCEL_SHEET_NAME_LIMIT = 31;
    public static final int LOCATIONS_LIMIT = 15000;

    public static final DateTimeFormatter LOCAL_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss");
    /**
     * The same pattern string feeds both the Java formatter below and createDateExcelFormat, so
     * Excel cells and text output use the same layout.
     */
    public static final String DATE_TIME_FORMAT = "M/d/yy HH:mm:ss";
    public static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern(DATE_TIME_FORMAT);

    public static final String XLSX = ".xlsx";
    public static final String XLSM = ".xlsm";
    public static final String[] FILTER_XLSX = {"*.xlsx"};
    /**
     * A single filter entry that lists both extensions separated by a semicolon.
     */
    public static final String[] FILTER_XLSX_XLSM = {"*.xlsx;*.xlsm"};

    public static final String DATABASE_SCENARIO_COLUMN_NAME = "Scenario";

    /**
     * Used in upper case here, but every name built from it is lowercased before it is returned.
     */
    public static final String DATABASE_EXPORT_TABLE_NAME_PREFIX = "EXPORT_";

    /**
     * Field names skipped by default for classes that are not IPersistable; see
     * isFieldExportDisabled.
     */
    private static Set<String> FIELDS_DISABLED_FOR_EXPORT_BY_DEFAULT = Set.of("id", "type");

    /**
     * Per-class exceptions to the default skip list: KpiMetric keeps its "type" field while still
     * dropping "id".
     */
    private static Map<Class<?>, Set<String>> CLASS_TO_FIELDS_ALLOWED_FOR_EXPORT = Map.of(
            KpiMetric.class, Set.of("type")
    );

    /**
     * Asks the workbook's data-format table for the index of DATE_TIME_FORMAT, which POI registers
     * if it is not yet present, and returns the short index that a cell style needs.
     */
    public static short createDateExcelFormat(Workbook workbook) {
        CreationHelper createHelper = workbook.getCreationHelper();
        return createHelper.createDataFormat().getFormat(DATE_TIME_FORMAT);
    }

    /**
     * Uses the metadata type when one is present, otherwise the reflected field type from the
     * table's data class, then classifies it in a fixed order. CustomType is checked first, then
     * the three image property names regardless of type, then the listed structured classes, then
     * List or Set subtypes, and everything else is simple. For example, a property named image200
     * is IMAGE whatever its declared type.
     */
    public static PropertyValueType calcPropertyType(ImportExportTableMetadata<?> importExportTableMetadata, ImportExportPropertyMetadata<?> cd) {
        Class<?> type = cd.getType();
        if (type == null) {
            type = ReflectionUtil.getField(cd.getPropertyName(), importExportTableMetadata.getDataClass()).getType();
        }
        if (type.equals(CustomType.class)) {
            return PropertyValueType.CUSTOM_TYPE;
        } else if ("image".equals(cd.getPropertyName()) || "image150".equals(cd.getPropertyName()) || "image200".equals(cd.getPropertyName())) {
            return PropertyValueType.IMAGE;
        } else if (type.equals(DistributionValueGenerator.class) || type.equals(Serializable.class) || //todo do its own export/import support for distribution
                type.equals(IVariator.class) || type.equals(IAccessor.class) || type.equals(Variation.class) || type.equals(LayoutData.class) || type.equals(KpiSettings.class)) {
            return PropertyValueType.MULTI_VALUE;
        } else if (ReflectionUtil.isClassExtends(type, List.class) || ReflectionUtil.isClassExtends(type, Set.class)) {
            return PropertyValueType.MULTI_VALUE;
        } else {
            return PropertyValueType.SIMPLE_VALUE;
        }
    }

    /**
     * For default FIELDS_DISABLED_FOR_EXPORT_BY_DEFAULT the class fields are filtered by default, but can be added to {@link #CLASS_TO_FIELDS_ALLOWED_FOR_EXPORT}
     * to the specific classes whose field should not be filtered
     */
    private static boolean isFieldExportDisabled(Class<?> clazz, String fieldName) {
        // A field is disabled only if it is on the default list and the class has no exception for
        // it. For KpiMetric, "id" gives true and "type" gives false; for any other class both give
        // true; a name like "name" always gives false.
        return FIELDS_DISABLED_FOR_EXPORT_BY_DEFAULT.contains(fieldName)
                && !CLASS_TO_FIELDS_ALLOWED_FOR_EXPORT.getOrDefault(clazz, Collections.emptySet()).contains(fieldName);
    }

    /**
     * Filters the fields returned by ReflectionUtil.getFields, keeping their order, through a
     * chain where the first matching rule wins: the default-disabled names, then "creator", then
     * ExportSettings, then Transient, then the processor-only Parameter rule, and otherwise the
     * field is included.
     */
    public static List<Field> getExportableFieldsForClass(Class<?> clazz) {
        return ReflectionUtil.getFields(clazz).stream()
                .filter(f -> {
                    // The default id/type filter applies only to classes that are not
                    // IPersistable, so persistable classes keep those fields at this step.
                    if (!ReflectionUtil.isClassExtends(clazz, IPersistable.class) && isFieldExportDisabled(clazz, f.getName())) {
                        return false;
                    }

                    // Dropped for every class, persistable or not.
                    if ("creator".equals(f.getName())) {
                        return false;
                    }

                    // When ExportSettings is present it decides the outcome alone, so a field that
                    // has both it and Transient is judged only by ExportSettings.
                    ExportSettings exportSettingsAnnotation = f.getAnnotation(ExportSettings.class);
                    if (exportSettingsAnnotation != null) {
                        //if we exclude field
                        if (exportSettingsAnnotation.isExcluded()) {
                            return false;
                        }
                        //if we export this field in other page or we don't export this field at all
                        return !exportSettingsAnnotation.isCollection() && !exportSettingsAnnotation.isSeparatePage();
                    }

                    //check that this field is not transient(in this case don't export it)
                    Transient transientAnnotation = f.getAnnotation(Transient.class);
                    if (transientAnnotation != null) {
                        return false;
                    }
                    // For pre- and post-processor classes, only fields marked with Parameter are
                    // exported, so an unannotated helper field on a processor stays out.
                    if (ReflectionUtil.isClassExtends(clazz, IExperimentPostProcessor.class) || ReflectionUtil.isClassExtends(clazz, IExperimentPreProcessor.class)) {
                        Parameter annotation = f.getAnnotation(Parameter.class);
                        return annotation != null;
                    }

                    return true;
                }).collect(Collectors.toList());
    }

    /**
     * Maps a field exported on its own page to the sheet name it is written to; any name that is
     * not listed throws, so a new separate-page field needs a case here.
     */
    public static String getExperimentPageNameByFieldName(String fieldName) {
        switch (fieldName) {
            case "statisticsSettings" -> {
                return EXPERIMENTS_STATISTICS_SETTINGS_SHEET_NAME;
            }
            case "dashboardData" -> {
                return EXPERIMENTS_DASHBOARD_SHEET_NAME;
            }
            case "variations" -> {
                return EXPERIMENTS_VARIATIONS_SHEET_NAME;
            }
            case "metrics" -> {
                return EXPERIMENTS_METRICS_SHEET_NAME;
            }
            case "sitesExcluded" -> {
                return LMO_SITES_EXCLUDED_SHEET_NAME;
            }
            case "vehicleTypesExcluded" -> {
                return LMO_VEHICLE_TYPES_SHEET_NAME;
            }
            case "productsExcluded" -> {
                return LMO_PRODUCTS_EXCLUDED_SHEET_NAME;
            }
            // Both processor fields share one sheet; EXPERIMENT_PROCESSORS_HEADERS includes a
            // "Processor Type" column.
            case "postProcessor", "preProcessor" -> {
                return EXPERIMENTS_PROCESSORS_SHEET_NAME;
            }
            case "visibleUnitsMap" -> {
                return PROJECT_UNITS_SHEET_NAME;
            }
            case "conversionRulesMap" -> {
                return PROJECT_UNIT_CONVERSIONS_SHEET_NAME;
            }
            case "iconsByType" -> {
                return ICONS_SHEET_NAME;
            }
            case "destinations" -> {
                return GFA_DESTINATIONS;
            }
            case "oldDcsAndFactoriesTableName" -> {
                return DCS_AND_FACTORIES_SHEET_NAME;
            }
            default -> throw new UnsupportedOperationException("Cannot generate Page name for field " + fieldName);
        }
    }

    /**
     * Returns the element class for rows of a separate-page field. The listed names map to fixed
     * classes, and any other field is resolved through its generic type argument, which is
     * accepted only when it is a pre- or post-processor.
     */
    public static Class<?> getExperimentDataClassByField(Field field) {
        switch (field.getName()) {
            case "statisticsSettings" -> {
                return StatisticsConfiguration.class;
            }
            case "dashboardData" -> {
                return ChartData.class;
            }
            case "variations" -> {
                return Variation.class;
            }
            case "destinations" -> {
                return AFacilityGroup.class;
            }
            case "metrics" -> {
                return KpiMetric.class;
            }
            case "sitesExcluded" -> {
                return DCData.class;
            }
            case "vehicleTypesExcluded" -> {
                return VehicleRestriction.class;
            }
            case "productsExcluded" -> {
                return Product.class;
            }
            default -> {
                // For an unlisted field, the class comes from the field's generic type declaration
                // rather than its runtime value.
                Class<? extends Class<?>> genericClass = ReflectionUtil.getGenericClass(field);
                if (ReflectionUtil.isClassExtends(genericClass, IExperimentPostProcessor.class) || ReflectionUtil.isClassExtends(genericClass, IExperimentPreProcessor.class)) {
                    return genericClass;
                }
                throw new UnsupportedOperationException("Cannot generate Data Class for field " + field.getName());
            }
        }
    }

    /**
     * Returns names of up to 31 characters unchanged. A longer name for a custom type becomes the
     * original class's simple name, a dot, and the capital letters of the custom type's simple
     * name. A plain longer name is cut to its first 31 characters.
     */
    public static String getExportableExcelTableName(String tableName, ImportExportTableMetadataID tableMetadataID) {
        var shortTableName = tableName;
        if (shortTableName.length() > EXCEL_SHEET_NAME_LIMIT) {
            if (tableMetadataID.getCustomTypeClass() != null) {
                String capitalLettersFromString = getCapitalLettersFromString(tableMetadataID.getCustomTypeClass().getSimpleName());
                String originalClassName = tableMetadataID.getOriginalClass().getSimpleName();
                // Example: an original class FacilityData with a custom type MyBigCustomType gives
                // capitals "MBCT" and the name "FacilityData.MBCT", which is 17 characters.
                shortTableName = originalClassName + "." + capitalLettersFromString;
                if (shortTableName.length() > EXCEL_SHEET_NAME_LIMIT) {
                    // leave room for the "." separator
                    shortTableName = originalClassName.substring(0, Math.max(0, EXCEL_SHEET_NAME_LIMIT - capitalLettersFromString.length() - 1)) + "." + capitalLettersFromString;
                }
            } else {
                shortTableName = shortTableName.substring(0, EXCEL_SHEET_NAME_LIMIT);
            }
        }
        return shortTableName;
    }

    /**
     * Scenario metadata always maps to the fixed scenario settings table. Other tables get the
     * prefix, an underscore, and the table name with spaces, hyphens and dots turned into
     * underscores, all lowercased. For example, with a localized short name X, "Initial States"
     * becomes "export_x_initial_states".
     */
    public static String getExportableDatabaseTableName(ImportExportTableMetadata<?> tableMetadata, ScenarioType scenarioType, LocalizedMessages localizedMessages) {
        if (tableMetadata.getDataClass() == Scenario.class) {
            return getExportableDatabaseScenarioSettingsTableName();
        }

        String tableName = tableMetadata.getTableName();
        String tableNamePrefix = getFullTableNamePrefix(scenarioType, localizedMessages);
        String shortTableName = tableNamePrefix + "_" + tableName.replace(" ", "_").replace("-", "_").replace(".", "_");
        return shortTableName.toLowerCase();
    }

    public static String getFullTableNamePrefix(ScenarioType scenarioType, LocalizedMessages localizedMessages) {
        // The localized message for the scenario type's short name is appended without a
        // separator; the underscore is added by callers.
        return DATABASE_EXPORT_TABLE_NAME_PREFIX + localizedMessages.getMessage(scenarioType.getShortName());
    }


    /**
     * Builds the ordered column name to column type map for one export table, always starting with
     * the Scenario column. Key-value tables other than Scenario take a fixed header array chosen
     * by table name, with every column BigText. All other tables get one column per property
     * metadata, with its type from getColumnType.
     */
    public static LinkedHashMap<String, ColumnType> generateDatabaseTableHeadersMap(ImportExportTableMetadata<?> tableMetadata) {
        LinkedHashMap<String, ColumnType> headerTypeMap = new LinkedHashMap<>();
        headerTypeMap.put(DATABASE_SCENARIO_COLUMN_NAME, ColumnType.Text); //first column to determine scenario
        // Scenario is excluded because its key-value data goes to the fixed scenario settings
        // table named by getExportableDatabaseScenarioSettingsTableName.
        if (tableMetadata.isKeyValue() && tableMetadata.getDataClass() != Scenario.class) {
            String[] header = {};
            // A key-value table name not listed here leaves the header empty, so the map holds
            // only the Scenario column.
            switch (tableMetadata.getTableName()) {
                case INITIAL_STATES_PAGE_NAME -> header = PROPERTY_VALUE_HEADER;
                case EXPERIMENTS_SHEET_NAME -> header = EXPERIMENT_HEADERS;
                case EXPERIMENTS_STATISTICS_SETTINGS_SHEET_NAME -> header = EXPERIMENT_STATISTICS_SETTINGS_HEADERS;
                case EXPERIMENTS_METRICS_SHEET_NAME -> header = EXPERIMENT_METRICS_HEADERS;
                case EXPERIMENTS_DASHBOARD_SHEET_NAME -> header = EXPERIMENT_DASHBOARD_HEADERS;
                case EXPERIMENTS_VARIATIONS_SHEET_NAME -> header = EXPERIMENT_VARIATIONS_HEADERS;
                case EXPERIMENTS_PROCESSORS_SHEET_NAME -> header = EXPERIMENT_PROCESSORS_HEADERS;
                case PROJECT_UNITS_SHEET_NAME -> header = PROJECT_UNITS_HEADERS;
                case PROJECT_UNIT_CONVERSIONS_SHEET_NAME -> header = PROJECT_UNIT_CONVERSIONS_HEADERS;
                case GFA_DESTINATIONS -> header = GFA_DESTINATIONS_HEADERS;
            }
            // Putting an existing key into a LinkedHashMap keeps its first position, so Scenario
            // stays first and only its type changes to BigText.
            headerTypeMap.put(DATABASE_SCENARIO_COLUMN_NAME, ColumnType.BigText); //first column to determine scenario
            for (int i = 0; i < header.length; i++) {
                headerTypeMap.put(header[i], ColumnType.BigText);
            }
        } else {
            // Two properties with the same column name share one entry: the later type overwrites
            // the earlier one in the first one's position.
            tableMetadata.getPropertyMetadatas().forEach(propertyMetadata -> headerTypeMap.put(propertyMetadata.getColumnName(), getColumnType(propertyMetadata.getType())));
        }

        return headerTypeMap;
    }

    /**
     * Null maps to BigText; int or Integer maps to Integer; double or Double maps to Numeric;
     * boolean or Boolean maps to Boolean; any other type falls back to BigText. Primitive and
     * wrapper types are both checked because property metadata may carry either.
     */
    private static ColumnType getColumnType(Class<?> type) {
        if (type == null) {
            return ColumnType.BigText;
        }
        if (ReflectionUtil.isClassExtends(type, Integer.class) || ReflectionUtil.isClassExtends(type, int.class)) {
            return ColumnType.Integer;
        }
        if (ReflectionUtil.isClassExtends(type, Double.class) || ReflectionUtil.isClassExtends(type, double.class)) {
            return ColumnType.Numeric;
        }
        if (ReflectionUtil.isClassExtends(type, Boolean.class) || ReflectionUtil.isClassExtends(type, boolean.class)) {
            return ColumnType.Boolean;
        }
        return ColumnType.BigText;
    }

    /**
     * Independent of scenario type: "EXPORT_" + "Scenario_settings", lowercased, gives
     * "export_scenario_settings".
     */
    public static String getExportableDatabaseScenarioSettingsTableName() {
        return (ExportUtil.DATABASE_EXPORT_TABLE_NAME_PREFIX + SCENARIO_SETTINGS_PAGE_NAME.replace(" ", "_")).toLowerCase();
    }

    public static String getDatabaseCustomParametersEntriesTableName(ScenarioType scenarioType, LocalizedMessages localizedMessages) {
        // The localized short name fills the %s in the template, and the whole result is
        // lowercased, unlike getFullTableNamePrefix, whose result is lowercased only by its
        // callers.
        return String.format(CUSTOM_PARAMETERS_ENTRIES_TABLE_NAME, localizedMessages.getMessage(scenarioType.getShortName())).toLowerCase();
    }

    public static String getDatabaseExternalTableName() {
        // Gives "export_external_table" for every scenario type.
        return (DATABASE_EXPORT_TABLE_NAME_PREFIX + EXTERNAL_TABLE_PAGE_NAME.replace(" ", "_")).toLowerCase();
    }

    private static String getCapitalLettersFromString(String s) {
        // Keeps only ASCII capitals A to Z, so "DCData" gives "DCD"; a name with no capitals gives
        // an empty string.
        return s.replaceAll("[^A-Z]", "");
    }

    @SuppressWarnings("RedundantIfStatement")
    public static int getMultiValueColumnsAmount(Table table, Property property) {
        if ("filters".equals(property.getId()) || "layoutData".equals(property.getId()) || "accessor".equals(property.getId())
                || "variator".equals(property.getId()) || "postProcessor".equals(property.getId()) || "preProcessor".equals(property.getId())
                || "kpiSettings".equals(property.getId())) {
            return 2;
        }
        // "variation" counts as one column only on ComparisonExperimentData subclasses; on other
        // classes it falls through to -1.
        if (ReflectionUtil.isClassExtends(table.getDataClass(), ComparisonExperimentData.class) && "variation".equals(property.getId())) {
            return 1;
        }
        // "customType" spans two columns only for CustomExperimentData subclasses; elsewhere it
        // reaches -1.
        if (ReflectionUtil.isClassExtends(table.getDataClass(), CustomExperimentData.class) && "customType".equals(property.getId())) {
            return 2;
        }
        if ("details".equals(property.getId()) || "statistics".equals(property.getId()) || "detailKeys".equals(property.getId())) {
            return 1;
        }
        if ("destinations".equals(property.getId()) && ReflectionUtil.isClassExtends(table.getDataClass(), ExperimentData.class)) {
            return 1;
        }
        // Requires both the ProjectUnitManager class and the conversions sheet name, so that
        // manager's units sheet still gets -1.
        if (ReflectionUtil.isClassExtends(table.getDataClass(), ProjectUnitManager.class) && table.getName().equals(PROJECT_UNIT_CONVERSIONS_SHEET_NAME)) {
            return 5;
        }
        return -1;
    }

    /**
     * The "location" field is set through FacilityData.setLocation instead of reflection, so for
     * that field the target must be FacilityData and the value a Location or null; otherwise the
     * cast throws ClassCastException.
     */
    public static void setValueToField(Field field, Object targetObject, Object value) {
        if ("location".equals(field.getName())) {
            ((FacilityData) targetObject).setLocation((Location) value);
        } else {
            ReflectionUtil.setFieldValue(field, targetObject, value);
        }
    }

    /**
     * Invokes a one-argument method on the target. Access and invocation failures are only logged,
     * so the caller gets no signal and the property simply stays unset; an argument type mismatch
     * raises IllegalArgumentException, which is not caught.
     */
    public static void setValueToMethod(Method method, Object targetObject, Object value) {
        try {
            method.invoke(targetObject, value);
        } catch (IllegalAccessException | InvocationTargetException e) {
            log.error(e.getMessage(), e);
        }
    }

    @NotNull
    public static String getSpeedUnitLocalizedName(String unitName, LocalizedMessages localizedMessages) {
        int endingStartIndex = unitName.indexOf("/") + 1;
        String endingName = localizedMessages.getMessage(unitName.substring(endingStartIndex));
        unitName = unitName.replace(unitName.substring(endingStartIndex), endingName);
        return unitName;
    }
}
