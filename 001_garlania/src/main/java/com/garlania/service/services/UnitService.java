/*
 * Turns unit and conversion-rule API requests into project unit manager and conversion manager
 * calls, and maps the resulting domain units and rules back into API views. Mutating methods pass
 * a command UUID and username to the managers' undoable operations, while reads run in read-only
 * transactions. Unit removal and unit updates also reach into every scenario of the unit's project
 * through the scenario and persistable managers, so dependent data is handled in the same command.
 * Both toApiUnit overloads give objects without a database id a generated id.
 */
package com.garlania.service.services;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.unit.ApiConversionRule;
import com.garlania.service.api.unit.ApiUnitConversionRuleRequest;
import com.garlania.service.api.unit.ApiUnitInfo;
import com.garlania.service.api.unit.ApiUnitRequest;
import com.garlania.service.api.unit.ApiUnitUpdateRequest;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.RemoveUnitsCommand;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UnitService {
    private final ProjectUnitManager projectUnitManager;
    private final ProjectUnitsConversionManager conversionManager;
    private final IAlxMessageSource messageSource;
    private final ScenarioManager scenarioManager;
    private final PersistableManager persistableManager;

    @Autowired
    public UnitService(ProjectUnitManager projectUnitManager, ProjectUnitsConversionManager conversionManager, IAlxMessageSource messageSource, ScenarioManager scenarioManager, PersistableManager persistableManager) {
        this.projectUnitManager = projectUnitManager;
        this.conversionManager = conversionManager;
        this.messageSource = messageSource;
        this.scenarioManager = scenarioManager;

        this.persistableManager = persistableManager;
    }

    @Transactional
    public ApiUnitInfo add(String commandUUID, ApiUnitRequest apiUnitRequest, Locale locale, String requestedUsername) {
        // The request's name, type and project id are copied as given; the three boolean flags are
        // fixed here rather than taken from the request. Localized messages are built from the
        // caller's locale for the manager.
        ProjectUnit unit = new ProjectUnit(apiUnitRequest.name, apiUnitRequest.type, false,true,false,apiUnitRequest.projectId);
        return toApiUnit(projectUnitManager.createUnitUndoable(commandUUID, unit, new LocalizedMessages(locale, messageSource), requestedUsername));
    }

    @Transactional(readOnly = true)
    public List<ApiUnitInfo> getProjectUnits(long projectId) {
        // Units are ordered by ascending id, so the list order does not depend on the order in
        // which the manager returns them.
        return projectUnitManager.getAllUnits(projectId).stream()
                .sorted(Comparator.comparingLong(MeasurementUnit::getId))
                .map(this::toApiUnit)
                .collect(Collectors.toList());
    }

    @Transactional(readOnly = true)
    public ApiUnitInfo getDefaultUnit(MeasurementUnitType type, Long projectId) {
        return toApiUnit(projectUnitManager.getDefaultUnit(type, projectId));
    }

    @Transactional
    public ApiUnitInfo update(String commandUUID, long id, ApiUnitUpdateRequest apiUnit, Locale locale, String requestedUsername) {
        // A missing id fails with a not-found exception before any name check or change is made.
        ProjectUnit unit = projectUnitManager.findUnitById(id)
                .orElseThrow(() -> new ManagerException.ElementNotFoundException("Unit not found by id" + id));

        // The duplicate-name check passes the unit's own id along with its type and project. A hit
        // throws a conflict that carries an i18n key rather than translated text.
        if (projectUnitManager.isUnitNameAlreadyExistsInGroup(id, apiUnit.name, unit.getUnitType(), unit.getProjectId(), new LocalizedMessages(locale, messageSource))){
            throw new ManagerException.ConflictException("i18n-MeasurementUnitErrorSameNameInGroup");
        }

        // The lambda receives the units-change command and returns, for every scenario of that
        // unit's project, the change models affected by the unit change, flattened into one list.
        return toApiUnit(projectUnitManager.updateUnit(commandUUID, unit, apiUnit.name, apiUnit.isEnabled, unitsChangeCommand ->
                        scenarioManager.getScenariosByProjectId(unitsChangeCommand.getProjectUnit().getProjectId()).stream()
                                .flatMap(s -> persistableManager.getProjectUnitChangeAffectingChangeModels(s, unitsChangeCommand.getProjectUnit()).stream())
                                .collect(Collectors.toList()), requestedUsername));
    }

    @Transactional
    public boolean setDefaultUnit(String commandUUID, long unitId, String requestedUsername) {
        return projectUnitManager.setDefaultUnitUndoable(commandUUID, unitId, requestedUsername);
    }

    @Transactional
    public boolean remove(String commandUUID, long id, String requestedUsername) {
        // Unlike removeUnitUndoable, this removes only the unit itself, with no paired speed unit
        // and no per-scenario commands, and it always reports true.
        projectUnitManager.removeUnitUndoable(commandUUID, id, requestedUsername);
        return true;
    }

    @Transactional
    public boolean removeUnitUndoable(String commandUUID, long unitId, Locale locale, String requestedUsername) {
        LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
        ProjectUnit unit = projectUnitManager.requireUnitById(unitId);
        List<Scenario> scenarios = scenarioManager.getScenariosByProjectId(unit.getProjectId());

        List<ProjectUnit> unitsToRemove = new ArrayList<>();
        unitsToRemove.add(unit);

        // The compound starts with the removal of the requested unit; the speed-unit removal and
        // the scenario commands are added around it below.
        CompoundCommand command = new CompoundCommand(new RemoveUnitsCommand(commandUUID, projectUnitManager, unitId));

        //remove paired speed unit
        if(unit.getUnitType() == MeasurementUnitType.Distance) {
            ProjectUnit speedUnit = projectUnitManager.getSpeedUnit(unit, unit.getProjectId());
            unitsToRemove.add(speedUnit);
            command.addCommand(new RemoveUnitsCommand(commandUUID, projectUnitManager, speedUnit.getId()));
        }

        List<ICommand> afterCommands = new ArrayList<>();
        List<ICommand> beforeCommands = new ArrayList<>();

        // Every scenario appends to the same before and after lists, so the commands of all
        // scenarios end up in one compound.
        for (Scenario scenario : scenarios){
            persistableManager.createRemovingUnitsAdditionalCommands(commandUUID, scenario, unitsToRemove, beforeCommands, afterCommands, localizedMessages);
        }

        // Before-commands go in at index 0 and after-commands are appended. The resulting order is
        // all before-commands, then the unit removal, then the speed-unit removal if any, then all
        // after-commands.
        command.addCommands(0, beforeCommands);
        command.addCommands(afterCommands);

        // The whole compound is handed to the manager in a single execute call for the user.
        projectUnitManager.execute(command, requestedUsername);

        return true;
    }

    @Transactional
    public ApiConversionRule addConversion(String commandUUID, ApiUnitConversionRuleRequest apiConversionRule, String requestedUsername) {
        MeasurementUnitsConversionRuleGlobal cr = conversionManager.addConversationUndoable(commandUUID, apiConversionRule.unitFrom, apiConversionRule.amountFrom, apiConversionRule.unitTo, apiConversionRule.amountTo, apiConversionRule.projectId, requestedUsername);
        return toApiUnit(cr);
    }

    @Transactional(readOnly = true)
    public List<ApiConversionRule> getProjectUnitsConversions(Long projectId) {
        // Rules are gathered type by type in the order getVisibleTypes returns them and then
        // mapped; types outside the visible set are never queried.
        return MeasurementUnitType.getVisibleTypes().stream()
                .flatMap(t -> conversionManager.getVisibleConversionRules(t, projectId).stream())
                .map(this::toApiUnit)
                .collect(Collectors.toList());
    }

    @Transactional
    public ApiConversionRule updateConversion(String commandUUID, long conversionId, ApiUnitConversionRuleRequest apiConversionRule, String requestedUsername) {
        MeasurementUnitsConversionRuleGlobal cr = conversionManager.updateConversionUndoable(commandUUID, conversionId, apiConversionRule.unitFrom, apiConversionRule.amountFrom, apiConversionRule.unitTo, apiConversionRule.amountTo, requestedUsername);
        return toApiUnit(cr);
    }

    @Transactional
    public boolean removeConversion(String commandUUID, long conversionId, String requestedUsername) {
        return conversionManager.removeConversionRuleUndoable(commandUUID, conversionId, requestedUsername);
    }

    @NotNull
    private ApiUnitInfo toApiUnit(@NotNull ProjectUnit unit) {
        ApiUnitInfo apiUnit = new ApiUnitInfo();
        // A unit without a database id gets an id generated from its name, so unsaved units still
        // carry a string id.
        apiUnit.id = unit.getId() != null ? String.valueOf(unit.getId()) : StringUtilities.generateId(unit.getName());
        apiUnit.name = unit.getName();
        apiUnit.type = unit.getUnitType().apiName();
        apiUnit.isDefault = unit.isDefaultUnit();
        apiUnit.isSystem = unit.isSystem();
        apiUnit.isEnabled = unit.isEnabled();
        apiUnit.projectId = unit.getProjectId();

        return apiUnit;
    }

    @NotNull
    private ApiConversionRule toApiUnit(@NotNull MeasurementUnitsConversionRuleGlobal rule) {
        ApiConversionRule apiConversionRule = new ApiConversionRule();
        // The rule's type comes from its from-unit. Both unit references are the ids produced by
        // the unit overload, including generated ids for unsaved units.
        apiConversionRule.id = rule.getId() != null  ? String.valueOf(rule.getId()) : StringUtilities.generateId(rule.toString());
        apiConversionRule.type = rule.getUnitFrom().getUnitType().apiName();
        apiConversionRule.unitFrom = toApiUnit(rule.getUnitFrom()).id;
        apiConversionRule.amountFrom = rule.getCoefficientFrom();
        apiConversionRule.unitTo = toApiUnit(rule.getUnitTo()).id;
        apiConversionRule.amountTo = rule.getCoefficientTo();
        apiConversionRule.isSystem = rule.isSystem();
        apiConversionRule.projectId = rule.getProjectId();

        return apiConversionRule;
    }
}
