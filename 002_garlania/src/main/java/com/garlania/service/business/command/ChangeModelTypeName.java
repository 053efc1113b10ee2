/*
 * Holds only public static final String constants, each a distinct lowercase, hyphenated value.
 * Because they are compile-time constants, Java copies the values into every class that reads
 * them, so changing a value means recompiling those classes too. Several values are prefixes of
 * others, so only exact string equality tells them apart.
 */
package com.garlania.service.business.command;

public class ChangeModelTypeName {
    public static final String CHANGED_TYPE_SCENARIO = "scenario";
    public static final String CHANGED_TYPE_EXPERIMENT_TYPE = "experiment-type";

    public static final String CHANGED_TYPE_TABLE = "table-data";

    public static final String CHANGED_TYPE_EXPERIMENT_SETTINGS = "experiment-settings";

    public static final String CHANGED_TYPE_FACILITY = "facility";

    public static final String CHANGED_TYPE_PATH = "path";
    public static final String CHANGED_TYPE_EXPERIMENT_RESULTS = "experiment-result";

    /**
     * "dashboard-page" is a prefix of "dashboard-page-layout", so a startsWith check on this value
     * would also match the layout value.
     */
    public static final String CHANGED_TYPE_DASHBOARD_PAGE = "dashboard-page";
    public static final String CHANGED_TYPE_DASHBOARD_CHART = "dashboard-chart";

    public static final String CHANGED_TYPE_UNDO_REDO = "undo-redo";
    /**
     * The values keep the spelling "configurate-statistics", and the filter and template values
     * extend it, so matching must use this exact text and full equality.
     */
    public static final String CHANGED_TYPE_CONFIGURE_STATISTIC = "configurate-statistics";
    public static final String CHANGED_TYPE_CONFIGURE_STATISTIC_FILTER = "configurate-statistics-filter";
    public static final String CHANGED_TYPE_MEASUREMENT_UNIT = "measurement-unit";
    public static final String CHANGED_TYPE_STRUCTURE_LAYOUT = "structure-layout";
    /**
     * The value "nsv-graph" does not follow from the constant name, so it cannot be built from the
     * name.
     */
    public static final String CHANGED_TYPE_STRUCTURE_GRAPH = "nsv-graph";
    /**
     * The constant name differs from its value; the string actually used is
     * "measurement-unit-conversion".
     */
    public static final String CHANGED_TYPE_MEASUREMENT_UNIT_CONVERSATION = "measurement-unit-conversion";
    public static final String CHANGED_TYPE_USER_ICON = "user-icon";
    public static final String CHANGED_TYPE_DASHBOARD_PAGE_LAYOUT = "dashboard-page-layout";
    public static final String CHANGED_TYPE_CONFIGURE_STATISTIC_TEMPLATE = "configurate-statistics-template";
    public static final String CHANGED_TYPE_PROJECT = "project";
    /**
     * These KPI constants drop the CHANGED_TYPE_ prefix in their names, but their values sit among
     * the same strings and stay distinct from them.
     */
    public static final String DASHBOARD_KPI_METRICS = "kpi-metrics-results";
    public static final String DASHBOARD_KPI_COMPARE_RESULTS = "dashboard-kpi-compare-results";
    public static final String KPI_SETTINGS = "dashboard-kpi-settings";
    public static final String KPI_SETTINGS_RESULT_OPTIONS = "result-options-kpi-settings";
    public static final String KPI_SETTINGS_RESULT_COMPARE = "result-options-kpi-compare";

    public static final String CHANGED_TYPE_FILE_READY = "file-ready";

    public static final String CHANGED_TYPE_FILE_DOWNLOADED = "file-downloaded";

    /**
     * The four job notification values share "job-id-notifications-" and differ only in the final
     * word: export, import, copy or convert.
     */
    public static final String CHANGED_TYPE_EXPORT = "job-id-notifications-export";

    public static final String CHANGED_TYPE_IMPORT = "job-id-notifications-import";

    public static final String CHANGED_TYPE_COPY = "job-id-notifications-copy";
    public static final String CHANGED_TYPE_CONVERT = "job-id-notifications-convert";

    /**
     * The meta and data values share "table-experiment-progress-" and differ only in the last
     * word.
     */
    public static final String CHANGED_TYPE_META = "table-experiment-progress-meta";

    public static final String CHANGED_TYPE_PROGRESS_DETAILS = "table-experiment-progress-data";
    public static final String CHANGED_TYPE_PROCESSES_UPDATED = "processes-updated";

    public static final String CHANGED_TYPE_ACCESS_MODEL = "access-model";
    public static final String CHANGED_TYPE_LOGOUT_FROM_PROJECT = "logout-from-project";
    public static final String CHANGED_TYPE_ALX_USER = "alx-user";
    public static final String CHANGED_TYPE_LICENSE = "license";
    public static final String CHANGED_TYPE_USER_DETAIL = "user-detail";
    public static final String CHANGED_TYPE_BANNER = "banner";
    public static final String CHANGED_TYPE_EXTERNAL_SERVICES_AVAILABILITY = "external-services-availability";
    public static final String CHANGED_TYPE_INSTALLER = "installer";
    /**
     * The name says user settings, but the value is the bare word "settings".
     */
    public static final String CHANGED_TYPE_USER_SETTINGS = "settings";

    public static final String CHANGED_TYPE_MAP_STATUS = "map-status";

}
