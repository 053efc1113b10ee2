/*
 * Holds the string constants used by the Excel import/export: sheet names, column headers,
 * property names, settings parameters, default ID formats and one error message. Every value
 * begins with "i18n-ImportExport-". They are all compile-time constant Strings, so other classes
 * inline the values when they are compiled, and changing one means those users must be recompiled.
 * The class holds no state.
 */
package com.garlania.service.business.import_export.excel;

public class ExcelStringConstants {
    /**
     * The sheet names at the top of the class cover settings, agenda, experiments with their
     * statistics, dashboards, variations and processors, project units and conversions, icons,
     * initial states and external tables.
     */
    public static final String ALX_SETTINGS_PAGE_NAME = "i18n-ImportExport-ALXSettings";
    public static final String SCENARIO_SETTINGS_PAGE_NAME = "i18n-ImportExport-Scenario-settings";
    public static final String AGENDA_PAGE_NAME = "i18n-ImportExport-Agenda";
    public static final String EXPERIMENTS_SHEET_NAME = "i18n-ImportExport-Experiments";
    public static final String EXPERIMENTS_STATISTICS_SETTINGS_SHEET_NAME = "i18n-ImportExport-Experiment-Statistics-Settings";
    public static final String EXPERIMENTS_DASHBOARD_SHEET_NAME = "i18n-ImportExport-Experiment-Dashboards";
    public static final String EXPERIMENTS_VARIATIONS_SHEET_NAME = "i18n-ImportExport-Variations";
    public static final String EXPERIMENTS_PROCESSORS_SHEET_NAME = "i18n-ImportExport-Experiment-Processors";
    public static final String PROJECT_UNITS_SHEET_NAME = "i18n-ImportExport-Project-Units";
    public static final String PROJECT_UNIT_CONVERSIONS_SHEET_NAME = "i18n-ImportExport-Project-Unit-Conversions";
    public static final String ICONS_SHEET_NAME = "i18n-ImportExport-Icons";
    public static final String INITIAL_STATES_PAGE_NAME = "i18n-ImportExport-Initial-States";
    public static final String EXTERNAL_TABLE_PAGE_NAME = "i18n-ImportExport-External-table";

    // LCC
    public static final String GFA_DESTINATIONS = "i18n-ImportExport-GFA-Destinations";
    public static final String LCC_STEP_FUNCTIONS_PAGE_NAME = "i18n-ImportExport-Step-Functions";
    public static final String LCC_LIMITER_EXPRESSIONS_PAGE_NAME = "i18n-ImportExport-Limiter-Expressions";
    public static final String LCC_LINEAR_EXPRESSIONS_PAGE_NAME = "i18n-ImportExport-Linear-Expressions";
    public static final String LCC_LINEAR_VARIABLES_PAGE_NAME = "i18n-ImportExport-Linear-Expression-Variables";

    /**
     * This value ends in "Expressions" without "Linear", so it differs from
     * LCC_LINEAR_EXPRESSIONS_PAGE_NAME.
     */
    public static final String LINEAR_EXPRESSIONS_PAGE_NAME_ENDING = "i18n-ImportExport-Expressions";

    // properties
    public static final String ICON_X_2_PROPERTY = "i18n-ImportExport-Icon-x-2";
    /**
     * The dot in "x-1.5" is part of the value.
     */
    public static final String ICON_X_1_5_PROPERTY = "i18n-ImportExport-Icon-x-1.5";
    public static final String ORIGINAL_ICON_PROPERTY = "i18n-ImportExport-Original-Icon";

    // other headers
    public static final String MULTI_VALUE_HEADER = "i18n-ImportExport-Col";
    public static final String LAYOUT_START_COLUMN = "i18n-ImportExport-Start-column";
    public static final String LAYOUT_START_ROW = "i18n-ImportExport-Start-row";
    public static final String LAYOUT_HEIGHT = "i18n-ImportExport-Height";
    public static final String LAYOUT_WIDTH = "i18n-ImportExport-Width";
    public static final String TYPE_HEADER = "i18n-ImportExport-Type";
    public static final String OBJECT_HEADER = "i18n-ImportExport-Object";
    public static final String PARAMETER_HEADER = "i18n-ImportExport-Parameter";
    public static final String VARIATION_TYPE_HEADER = "i18n-ImportExport-Variation-Type";
    /**
     * This has the same value as ID_HEADER, so equals cannot tell the two apart. As identical
     * literals they are also the same String instance.
     */
    public static final String CUSTOM_TYPE_LIST_REFERENCE_ID = "i18n-ImportExport-ID";
    public static final String LEFT_HAND_SIDE_COLUMN_NAME = "i18n-ImportExport-Left-Hand-Side";
    public static final String RIGHT_HAND_SIDE_COLUMN_NAME = "i18n-ImportExport-Right-Hand-Side";
    public static final String ID_HEADER = "i18n-ImportExport-ID";

    public static final String CONTENTS_HEADER = "i18n-ImportExport-Contents";

    public static final String NAME_HEADER = "i18n-ImportExport-Name";

    public static final String DATE_TIME_HEADER = "i18n-ImportExport-Date-Time";

    public static final String DESCRIPTION_HEADER = "i18n-ImportExport-Description";
    public static final String PRODUCT_HEADER = "i18n-ImportExport-Product";
    public static final String QUANTITY_HEADER = "i18n-ImportExport-Quantity";
    public static final String INITIAL_STATE_HEADER = "i18n-ImportExport-Initial-state";
    public static final String CREATION_DATE_HEADER = "i18n-ImportExport-Creation-date";

    //settings
    public static final String SCENARIO_VERSION_HEADER = "i18n-ImportExport-Scenario-Version";
    public static final String DISTANCE_UNIT_PARAMETER = "i18n-ImportExport-Distance-Unit";
    public static final String FINANCES_UNIT_PARAMETER = "i18n-ImportExport-Finances-Unit";
    public static final String PRODUCT_UNIT_PARAMETER = "i18n-ImportExport-Product-Unit";
    public static final String TIME_UNIT_PARAMETER = "i18n-ImportExport-Time-Unit";
    public static final String ENABLED_UNITS_PARAMETER = "i18n-ImportExport-Enabled-Units";
    public static final String UNIT_TYPE_PARAMETER = "i18n-ImportExport-Unit-Type";
    public static final String FACILITY_TYPE_PARAMETER = "i18n-ImportExport-Facility-Type";
    public static final String IS_DEFAULT_PARAMETER = "i18n-ImportExport-Is-Default";

    // default id formats
    public static final String LINEAR_EXPRESSION_ID_PREFIX = "i18n-ImportExport-Linear-Expression-%d";
    public static final String VARIATION_ID_PREFIX = "i18n-ImportExport-Variation-%d";
    public static final String CHART_ID_PREFIX = "i18n-ImportExport-Chart-%d";
    public static final String CONSTRAINT_ID_PREFIX = "i18n-ImportExport-Constraint-%d";
    public static final String ASSET_CONSTRAINT_ID_PREFIX = "i18n-ImportExport-Asset-Constraint-%d";

    public static final String FACILITY_CO_2_ID_PREFIX = "i18n-ImportExport-Facility-CO2-%d";
    public static final String PROCESSING_ID_PREFIX = "i18n-ImportExport-Processing-%d";
    public static final String FACILITY_EXPENSE_ID_PREFIX = "i18n-ImportExport-Facility-Expense-%d";
    public static final String INDICATOR_CONSTRAINT_ID_PREFIX = "i18n-ImportExport-Indicator-Constraint-%d";
    public static final String BATCH_ID_PREFIX = "i18n-ImportExport-Batch-%d";
    public static final String SITE_CHANGE_STATE_ID_PREFIX = "i18n-ImportExport-Site-Change-State-%d";
    public static final String TARIFF_ID_PREFIX = "i18n-ImportExport-Tariff-%d";
    public static final String CASH_FLOW_ID_PREFIX = "i18n-ImportExport-Cash-Flow-%d";
    public static final String ORDERING_RULE_ID_PREFIX = "i18n-ImportExport-Ordering-Rule-%d";
    public static final String ORDER_ID_PREFIX = "i18n-ImportExport-Order-%d";
    public static final String INITIAL_STOCK_ID_PREFIX = "i18n-ImportExport-Initial-Stock-%d";
    public static final String OCCURED_EVENT_ID_PREFIX = "i18n-ImportExport-Occured-Event-%d";
    public static final String INITIAL_ORDER_ID_PREFIX = "i18n-ImportExport-Initial-Order-%d";
    public static final String INITIAL_PRODUCTION_ID_PREFIX = "i18n-ImportExport-Initial-Production-%d";
    public static final String TIME_WINDOW_ID_PREFIX = "i18n-ImportExport-Time-Window-%d";
    public static final String SOURCING_ID_PREFIX = "i18n-ImportExport-Sourcing-%d";

    /**
     * Unlike the ID formats above it, this message has no placeholder.
     */
    public static final String NO_ID_CAN_BE_DEFINED_FOR_OBJECT_ERROR_MESSAGE = "i18n-ImportExport-No-ID-can-be-defined-for-object";
}
