/*
 * Lists the actions the access checks recognise: per-object actions grouped by scenario,
 * experiment and result, followed by global actions that target no object.
 */
package com.garlania.service.business.auth;

enum Action {
    ViewScenario,
    ViewExternalTables,
    EditScenario,
    EditScenarioAccess,
    CopyScenario,
    ConvertScenario,
    ExportScenario,
    RemoveScenario,

    ViewExperiment,
    RunExperiment,
    EditExperiment,

    ViewResults,
    EditResults,
    ConvertResults,
    ExportResults,
    RemoveResults,

    CreateScenario,
    ImportScenario,
    ImportExampleScenario,

    ManageUsers,
    ManageAccess,
    ManageProjectUnits,
    ManageMapCache,
    ManageExtensions
}
