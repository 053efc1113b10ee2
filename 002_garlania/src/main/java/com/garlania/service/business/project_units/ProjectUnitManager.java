/*
 * Manages a project's measurement units. It persists them through the repository, pairs Distance
 * units with Speed units named after them, and tracks which unit of each type is the project
 * default. Defaults are kept per project and type in a concurrent in-memory cache that
 * getDefaultUnit fills lazily, and entries are evicted when a default may change or a unit is
 * deleted. Undoable operations build a CompoundCommand of add, remove, rename or property-change
 * commands, with an extra command for the paired speed unit when a distance unit is involved, and
 * pass it to execute with the requesting username. initDefaultUnits seeds a project with generated
 * units and system conversion rules only when it has no units yet.
 */
package com.garlania.service.business.project_units;

import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.basic.units.MeasurementUnitGraph;
import com.garlania.data.basic.units.MeasurementUnitType;
import com.garlania.data.basic.units.MeasurementUnitsConversionRuleGlobal;
import com.garlania.data.basic.units.ProjectUnit;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.IUnitConverter;
import com.garlania.service.business.AbstractManager;
import com.garlania.service.business.command.AddUnitsCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveUnitsCommand;
import com.garlania.service.business.command.UnitsChangeCommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.repository.persistable.ProjectUnitsRepository;

import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProjectUnitManager extends AbstractManager implements IUnitConverter {
    private final static Logger LOGGER = LoggerFactory.getLogger(ProjectUnitManager.class);
    /**
     * Property name given to PropertyChangeCommand so that it sets or clears the unit's
     * defaultUnit flag.
     */
    private final static String PROPERTY_NAME_DEFAULT_UNIT = "defaultUnit";

    /**
     * Joins a distance unit name to the per-hour suffix in generated speed unit names, e.g.
     * "furlong" gives "furlong/i18n-Project-Unit-per-hour". getProjectUnitGraphWithUsedUnitsOnly
     * splits on it to recover the distance name.
     */
    public final static String SPEED_NAME_UNIT_SEPARATOR = "/";

    @Autowired
    private ProjectUnitsRepository projectUnitsRepository;

    @Autowired
    @Lazy
    private ProjectUnitsConversionManager projectUnitsConversionManager;

    /**
     * Defaults to true when the property is not configured.
     */
    @Value("${project.units.create-default-units:true}")
    private boolean createDefaultUnits;

    /**
     * Maps projectId to a map from unit type to that type's default unit. Inner maps are
     * synchronized HashMaps, so they may hold null for a type that has no default.
     */
    private final Map<Long, Map<MeasurementUnitType, ProjectUnit>> defaultUnitCache = new ConcurrentHashMap<>();

    /**
     * Runs only when the project has no units (null or empty result), so calling it again later
     * changes nothing. Units are saved before their conversion rules are registered, and the cache
     * is filled last so it reads the new defaults.
     */
    public void initDefaultUnits(long projectId) {
        List<ProjectUnit> projectUnitList = projectUnitsRepository.findAllByProjectId(projectId);
        if (projectUnitList == null || projectUnitList.size() == 0) {
            List<ProjectUnit> units = new ArrayList<>();
            List<MeasurementUnitsConversionRuleGlobal> conversions = new ArrayList<>();
            DefaultProjectUnitsGenerator.generateDefaultUnits(units, conversions, projectId);
            projectUnitsRepository.saveAll(units);
            conversions.forEach(c -> projectUnitsConversionManager.addSystemConversionRule(c));
            initDefaultUnitsCache(projectId);
        }
    }

    /**
     * computeIfAbsent creates the project's inner map before getDefaultUnit is evaluated as the
     * put argument. getDefaultUnit therefore finds the project entry and does not call back into
     * this method, falling through to the repository lookup for each type. A type with no default
     * is stored as null.
     */
    private void initDefaultUnitsCache(long projectId) {
        Stream.of(MeasurementUnitType.values())
                .forEach(measurementUnitType -> defaultUnitCache.computeIfAbsent(projectId, key -> Collections.synchronizedMap(new HashMap<>())).put(
                        measurementUnitType, getDefaultUnit(measurementUnitType, projectId)
                ));
    }

    public List<ProjectUnit> getAllUnits(Long projectId) {
        return projectUnitsRepository.findAllByProjectId(projectId);
    }

    public Optional<ProjectUnit> findUnitById(long id) {
        return projectUnitsRepository.findById(id);
    }

    /**
     * Throws ElementNotFoundException naming the id when no unit exists, instead of returning an
     * empty Optional.
     */
    public @NotNull ProjectUnit requireUnitById(long id) {
        return projectUnitsRepository.findById(id).orElseThrow(
                () -> new ManagerException.ElementNotFoundException("Unit not found by id '" + id + "'")
        );
    }

    /**
     * Builds a new unit with fixed constructor flags and delegates, so a new Distance unit also
     * gets its speed unit.
     */
    public ProjectUnit addUnit(MeasurementUnitType type, String name,
            long projectId) {
        ProjectUnit unit = new ProjectUnit(name, type, false, true, false, projectId);
        return addUnit(unit);
    }

    /**
     * Returns the instance passed in, not the value returned by save. createSpeedUnit reuses a
     * matching speed unit if one already exists.
     */
    public ProjectUnit addUnit(ProjectUnit unit) {
        saveUnit(unit);
        if (unit.getUnitType() == MeasurementUnitType.Distance) {
            createSpeedUnit(unit, unit.getProjectId());
        }
        return unit;
    }

    /**
     * Passing null as unitId means no unit is excluded from the name check. createSpeedUnit finds
     * or saves the speed unit straight away, and the compound command then carries it next to the
     * distance unit, both under the same commandUUID.
     */
    public ProjectUnit createUnitUndoable(String commandUUID, ProjectUnit unit,
            LocalizedMessages localizedMessages, String requestedUsername) {
        if (isUnitNameAlreadyExistsInGroup(null, unit.getName(), unit.getUnitType(), unit.getProjectId(),
                localizedMessages))
            throw new ManagerException.ConflictException("i18n-MeasurementUnitErrorSameNameInGroup");

        CompoundCommand command = new CompoundCommand(
                new AddUnitsCommand(commandUUID, this, unit));
        if (unit.getUnitType() == MeasurementUnitType.Distance) {
            ProjectUnit speedUnit = createSpeedUnit(unit, unit.getProjectId());
            command.addCommand(new AddUnitsCommand(commandUUID, this, speedUnit));
        }
        execute(command, requestedUsername);
        return unit;
    }

    /**
     * For a Distance unit, the paired speed unit is found with getSpeedUnit's naming rule, so km
     * and mile resolve to the kmh and mph units. Its removal goes into the same compound command.
     */
    public ProjectUnit removeUnitUndoable(String commandUUID, long id, String requestedUsername) {
        ProjectUnit unit = requireUnitById(id);
        CompoundCommand command = new CompoundCommand(
                new RemoveUnitsCommand(commandUUID, this, id));
        if (unit.getUnitType() == MeasurementUnitType.Distance) {
            ProjectUnit speedUnit = getSpeedUnit(unit, unit.getProjectId());
            command.addCommand(new RemoveUnitsCommand(commandUUID, this, speedUnit.getId()));
        }
        execute(command, requestedUsername);
        return unit;
    }

    public ProjectUnit saveUnit(ProjectUnit unit) {
        return projectUnitsRepository.save(unit);
    }

    /**
     * The change reaches the speed unit only for system Distance units. The recursive call ends
     * after one level because the speed unit is of type Speed. The speed unit is saved before the
     * distance unit.
     */
    public ProjectUnit setUnitEnabled(ProjectUnit unit, boolean enabled) {
        unit.setEnabled(enabled);
        if (unit.getUnitType() == MeasurementUnitType.Distance && unit.isSystem()) {
            ProjectUnit speedUnit = getSpeedUnit(unit, unit.getProjectId());
            setUnitEnabled(speedUnit, enabled);
        }
        return saveUnit(unit);
    }

    /**
     * System units are refused before anything changes. Conversion rules go first, then a
     * replacement default (Speed units only) is saved before the delete. The cache entry for the
     * type is evicted last so later reads go to the repository.
     */
    public boolean removeUnit(long id) {
        ProjectUnit unit = requireUnitById(id);
        if(unit.isSystem()) {
            throw new ManagerException.UnprocessableException("Not allowed to remove system units");
        }
        projectUnitsConversionManager.removeConversionRule(unit);
        ProjectUnit newDefaultUnit = prepareNewDefaultSpeedUnit(unit);
        if (newDefaultUnit != null) {
            saveUnit(newDefaultUnit);
        }
        projectUnitsRepository.delete(unit);
        evictDefaultUnit(unit);
        return true;
    }

    /**
     * Returns null for any type except Speed, so removing a default unit of another type does not
     * promote a replacement here.
     */
    private ProjectUnit prepareNewDefaultSpeedUnit(ProjectUnit removedUnit) {
        if (removedUnit.getUnitType().equals(MeasurementUnitType.Speed))
            return prepareNewDefaultUnit(removedUnit);
        return null;
    }

    /**
     * Picks a successor only if the removed unit was the default and other units of its type
     * remain in the project. The choice is the enabled unit with the smallest id, else the unit
     * named kmh, else the first in repository order. For example, ids 3 (disabled), 5 and 8
     * (enabled) give 5. The successor is flagged default and enabled in memory only, and the
     * caller persists it.
     */
    private ProjectUnit prepareNewDefaultUnit(ProjectUnit removedUnit) {
        if (removedUnit.isDefaultUnit()) {
            Long id = removedUnit.getId();
            MeasurementUnitType type = removedUnit.getUnitType();
            List<ProjectUnit> anotherUnitsInGroup = projectUnitsRepository.findAllByUnitTypeAndProjectId(type,
                            removedUnit.getProjectId()).stream()
                    .filter(u -> !u.getId().equals(id)).collect(Collectors.toList());
            if (!anotherUnitsInGroup.isEmpty()) {
                ProjectUnit newDefUnit = null;
                //find the eldest enabled unit
                newDefUnit = anotherUnitsInGroup.stream().filter(ProjectUnit::isEnabled)
                        .min(Comparator.comparingLong(MeasurementUnit::getId))
                        .orElse(null);

                if(newDefUnit == null) {
                    newDefUnit = anotherUnitsInGroup.stream()
                            .filter(u -> u.getName().equals("i18n-Project-Unit-kmh")).findFirst().orElseGet(()-> null);
                    if(newDefUnit == null) {
                        newDefUnit = anotherUnitsInGroup.stream()
                                .findFirst().get();
                    }
                }
                newDefUnit.setDefaultUnit(true);
                newDefUnit.setEnabled(true);
                return newDefUnit;
            }
        }
        return null;
    }

    /**
     * The cache is built on a project's first lookup. When the cached value is null, the
     * repository is queried for the first unit flagged default, and that result is not written
     * back. Returns null if no unit of the type is flagged.
     */
    @Override
    public ProjectUnit getDefaultUnit(MeasurementUnitType unitType, Long projectId) {
        if (defaultUnitCache.get(projectId) == null) {
            initDefaultUnitsCache(projectId);
        }
        if (defaultUnitCache.get(projectId).get(unitType) != null) {
            return defaultUnitCache.get(projectId).get(unitType);
        }
        return projectUnitsRepository.findAllByUnitTypeAndProjectId(unitType, projectId).stream()
                .filter(ProjectUnit::isDefaultUnit).findFirst()
                .orElse(null);
    }

    /**
     * Clears the flag on every unit of the same type and project, including this one, and then
     * sets it on this one. Nothing is saved explicitly here.
     */
    public boolean setDefaultUnit(long unitId) {
        ProjectUnit unit = requireUnitById(unitId);
        projectUnitsRepository.findAllByUnitTypeAndProjectId(unit.getUnitType(), unit.getProjectId())
                .forEach(u -> u.setDefaultUnit(false));
        unit.setDefaultUnit(true);

        return true;
    }

    /**
     * The compound command starts empty and gets the reset and set commands for the unit, plus a
     * second set for the paired speed unit when the unit is a Distance unit.
     */
    public boolean setDefaultUnitUndoable(String commandUUID, long unitId, String requestedUsername) {
        CompoundCommand compoundCommand = new CompoundCommand();
        ProjectUnit unit = requireUnitById(unitId);
        createAdditionalResetDefaultCommands(commandUUID, unit, compoundCommand);
        if (unit.getUnitType() == MeasurementUnitType.Distance) {
            ProjectUnit speedUnit = getSpeedUnit(unit, unit.getProjectId());
            createAdditionalResetDefaultCommands(commandUUID, speedUnit, compoundCommand);
        }
        execute(compoundCommand, requestedUsername);
        return true;
    }

    /**
     * Adds a command that sets defaultUnit to false for every other unit of the same type and
     * project, then one that sets it to true on this unit. Each command carries a
     * "measurement-unit" change model with its own unit id.
     */
    private void createAdditionalResetDefaultCommands(String commandUUID, ProjectUnit unit, CompoundCommand compoundCommand) {
        Long unitId = unit.getId();
        projectUnitsRepository.findAllByUnitTypeAndProjectId(unit.getUnitType(), unit.getProjectId())
                .forEach(u -> {
                    if (!u.getId().equals(unitId)) {
                        PropertyChangeCommand<ProjectUnit, Boolean> additionalCommand = new PropertyChangeCommand<>(commandUUID,
                                entityManager,
                                u,
                                PROPERTY_NAME_DEFAULT_UNIT,
                                false);
                        additionalCommand.addChangeModel(ChangeModel.builder()
                                .type("measurement-unit")
                                .unitId(u.getId())
                                .build());
                        compoundCommand.addCommand(additionalCommand);
                    }
                });
        PropertyChangeCommand<ProjectUnit, Boolean> command = new PropertyChangeCommand<>(commandUUID,
                entityManager,
                unit,
                PROPERTY_NAME_DEFAULT_UNIT,
                true);
        command.addChangeModel(ChangeModel.builder()
                .type("measurement-unit")
                .unitId(unitId)
                .build());
        compoundCommand.addCommand(command);
        // The cached entry is dropped, so the default is read from the repository after execute or undo.
        evictDefaultUnit(unit);
    }

    /** Drops the cached default unit of the unit's project and type. */
    private void evictDefaultUnit(ProjectUnit unit) {
        defaultUnitCache.computeIfPresent(unit.getProjectId(), (key, units) -> {
            units.remove(unit.getUnitType());
            return units;
        });
    }

    /**
     * Several units may share type, name and project, and the first in repository order is
     * returned. Returns null when the list is null or empty.
     */
    public @Nullable
    ProjectUnit getUnit(MeasurementUnitType unitType, String name, Long projectId) {
        List<ProjectUnit> units = projectUnitsRepository.findAllByUnitTypeAndNameAndProjectId(unitType, name, projectId);
        if (units != null && !units.isEmpty()) {
            return units.get(0);
        }

        return null;
    }

    /**
     * Only enabled units of the given type are returned.
     */
    public List<ProjectUnit> getVisibleUnits(MeasurementUnitType unitType, Long projectId) {
        return projectUnitsRepository.findAllByUnitTypeEnabledOnly(unitType, projectId);
    }

    /**
     * Builds the project graph from the visible conversion rules, then restricts it to the
     * non-system units the scenario uses plus all system units. Speed units are not kept
     * themselves but stand for their distance units. Names without the separator, such as the kmh
     * key, contribute nothing.
     */
    @Transactional(readOnly = true)
    public MeasurementUnitGraph getProjectUnitGraphWithUsedUnitsOnly(Scenario scenario) {
        Long projectId = scenario.getProjectId();
        List<MeasurementUnitsConversionRuleGlobal> conversions = projectUnitsConversionManager.getVisibleConversionRules(projectId);
        MeasurementUnitGraph graph = new MeasurementUnitGraph(conversions, new MeasurementUnit[0]);

        ArrayList<ProjectUnit> referredUnits = new ArrayList<>(
                projectUnitsRepository.getAllScenarioNonSystemProjectUnits(scenario.getId()));
        List<String> distanceUnitsNames = referredUnits.stream()
                .filter(u -> MeasurementUnitType.Speed == u.getUnitType())
                .map(u -> {
                    // lastIndexOf keeps separators inside the distance name, e.g.
                    // "a/b/i18n-Project-Unit-per-hour" yields "a/b".
                    int index = u.getName().lastIndexOf(SPEED_NAME_UNIT_SEPARATOR);
                    return -1 != index ? u.getName().substring(0, index) : null;
                })
                .filter(Objects::nonNull)
                .toList();
        referredUnits.removeIf(u -> MeasurementUnitType.Speed == u.getUnitType());
        // Only distance names not already among the referred units are fetched, all in one query.
        // If a scenario uses only "furlong/i18n-Project-Unit-per-hour", then "furlong" is loaded.
        if (distanceUnitsNames.size() > 0) {
            Set<String> existingDistanceUnitsNames = referredUnits.stream()
                    .filter(u -> MeasurementUnitType.Distance == u.getUnitType())
                    .map(MeasurementUnit::getName)
                    .collect(Collectors.toSet());
            List<String> unitsNamesToGet = distanceUnitsNames.stream()
                    .filter(n -> !existingDistanceUnitsNames.contains(n))
                    .toList();
            if (unitsNamesToGet.size() > 0) referredUnits.addAll(projectUnitsRepository.findAllByProjectIdAndUnitTypeAndNameIn(
                    projectId, MeasurementUnitType.Distance, unitsNamesToGet));
        }

        List<ProjectUnit> systemUnits = projectUnitsRepository.findAllByProjectIdAndSystem(
                scenario.getProjectId(), true);
        ArrayList<ProjectUnit> units = new ArrayList<>();
        units.addAll(referredUnits);
        units.addAll(systemUnits);

        return graph.graphWithProjectUnitsSubset(units);
    }

    public List<ProjectUnit> getVisibleUnits(Long projectId) {
        return projectUnitsRepository.findAllByProjectIdEnabledOnly(projectId);
    }

    /**
     * Membership depends on how the unit type defines equality against the enabled units of its
     * type.
     */
    public boolean isUnitVisible(MeasurementUnit unit, Long projectId) {
        return getVisibleUnits(unit.getUnitType(), projectId).contains(unit);
    }

    /**
     * km and mile map to the fixed kmh and mph unit names, and any other unit maps to its composed
     * per-hour name. A non-Distance unit also takes the composed-name branch. Returns null when no
     * such unit exists.
     */
    public ProjectUnit getSpeedUnit(MeasurementUnit distanceUnit, Long projectId) {
        String unitName = distanceUnit.getName();
        MeasurementUnitType unitType = distanceUnit.getUnitType();
        if (unitType == MeasurementUnitType.Distance && unitName.equals("i18n-Project-Unit-km")) {
            return getUnit(MeasurementUnitType.Speed,
                    "i18n-Project-Unit-kmh",
                    projectId);
        } else if (unitType == MeasurementUnitType.Distance && unitName.equals("i18n-Project-Unit-mile")) {
            return getUnit(MeasurementUnitType.Speed,
                    "i18n-Project-Unit-mph",
                    projectId);
        } else {
            return getUnit(MeasurementUnitType.Speed,
                    distanceUnit.getName() + SPEED_NAME_UNIT_SEPARATOR + "i18n-Project-Unit-per-hour",
                    projectId);
        }
    }

    /**
     * Always looks up the composed per-hour name, with no km or mile special case. An existing
     * unit is returned unchanged, otherwise a new one is saved and the saved entity is returned.
     */
    public ProjectUnit createSpeedUnit(MeasurementUnit distanceUnit, long projectId) {
        @Nullable ProjectUnit resultUnit = getUnit(MeasurementUnitType.Speed,
                distanceUnit.getName() + SPEED_NAME_UNIT_SEPARATOR + "i18n-Project-Unit-per-hour",
                projectId);
        if (resultUnit == null) {
            // The '/' character produces the same text as SPEED_NAME_UNIT_SEPARATOR, so the later
            // lookup by composed name matches.
            resultUnit = new ProjectUnit(distanceUnit.getName() + '/' + "i18n-Project-Unit-per-hour",
                    MeasurementUnitType.Speed, false,
                    true, false, projectId);
            resultUnit = saveUnit(resultUnit);
        }
        return resultUnit;
    }

    public ProjectUnit updateUnit(
            String commandUUID,
            ProjectUnit unit,
            String name,
            Boolean isEnabled,
            Function<UnitsChangeCommand, List<ChangeModel>> unitChangeModelFunction,
            String requestedUsername
    ) {
        UnitsChangeCommand unitsChangeCommand = new UnitsChangeCommand(
                commandUUID,
                this,
                unit,
                name,
                isEnabled
        );
        // The caller's function supplies the change models for each command. Only the distance
        // unit's command is marked to send its change model once during execution.
        unitChangeModelFunction.apply(unitsChangeCommand).forEach(unitsChangeCommand::addChangeModel);
        unitsChangeCommand.setNeedToSendChangeModelOnceWhileExecution();
        CompoundCommand command = new CompoundCommand(unitsChangeCommand);
        if (unit.getUnitType() == MeasurementUnitType.Distance) {
            ProjectUnit speedUnit = getSpeedUnit(unit, unit.getProjectId());
            // The speed unit is renamed to follow the new distance name, e.g. "furlong" gives
            // "furlong/i18n-Project-Unit-per-hour", and gets the same enabled state.
            UnitsChangeCommand speedUnitChangeCommand = new UnitsChangeCommand(
                    commandUUID,
                    this,
                    speedUnit,
                    name + SPEED_NAME_UNIT_SEPARATOR + "i18n-Project-Unit-per-hour",
                    isEnabled
            );
            unitChangeModelFunction.apply(speedUnitChangeCommand).forEach(speedUnitChangeCommand::addChangeModel);
            command.addCommand(speedUnitChangeCommand);
            // isEnabled is unboxed here, so it must be non-null for Distance units. When the speed
            // unit being disabled is the default, its flag is reset and a successor is promoted in
            // the same compound command. Both change models carry the distance unit's id.
            if (!isEnabled && speedUnit.isDefaultUnit()) {
                PropertyChangeCommand<ProjectUnit, Boolean> resetDefaultCommand = new PropertyChangeCommand<>(commandUUID,
                        entityManager,
                        speedUnit,
                        PROPERTY_NAME_DEFAULT_UNIT,
                        false);
                resetDefaultCommand.addChangeModel(ChangeModel.builder()
                        .type("measurement-unit")
                        .unitId(unit.getId())
                        .build());
                command.addCommand(resetDefaultCommand);
                // prepareNewDefaultSpeedUnit already marks the chosen unit as default and enabled
                // in memory before the command runs.
                ProjectUnit newDefUnit = prepareNewDefaultSpeedUnit(speedUnit);
                PropertyChangeCommand<ProjectUnit, Boolean> setDefaultCommand = new PropertyChangeCommand<>(commandUUID,
                        entityManager,
                        newDefUnit,
                        PROPERTY_NAME_DEFAULT_UNIT,
                        true);
                setDefaultCommand.addChangeModel(ChangeModel.builder()
                        .type("measurement-unit")
                        .unitId(unit.getId())
                        .build());
                command.addCommand(setDefaultCommand);
            }
        }
        execute(command, requestedUsername);
        return unit;
    }

    /**
     * Weight and Volume are checked against one pooled group that also includes Pcs, Shipment,
     * Vehicle and Order units, while every other type is checked only against its own type. The
     * repository's list is extended with addAll, so it must be modifiable.
     */
    public boolean isUnitNameAlreadyExistsInGroup(
            Long unitId,
            String name,
            MeasurementUnitType type,
            Long projectId,
            LocalizedMessages localizedMessages
    ) {
        List<ProjectUnit> allUnitsInGroup;
        if (type.equals(MeasurementUnitType.Weight) || type.equals(MeasurementUnitType.Volume)) {
            allUnitsInGroup = projectUnitsRepository.findAllByUnitTypeAndProjectId(MeasurementUnitType.Weight, projectId);
            allUnitsInGroup.addAll(
                    projectUnitsRepository.findAllByUnitTypeAndProjectId(MeasurementUnitType.Volume, projectId));
            allUnitsInGroup.addAll(
                    projectUnitsRepository.findAllByUnitTypeAndProjectId(MeasurementUnitType.Pcs, projectId));
            allUnitsInGroup.addAll(
                    projectUnitsRepository.findAllByUnitTypeAndProjectId(MeasurementUnitType.Shipment, projectId));
            allUnitsInGroup.addAll(
                    projectUnitsRepository.findAllByUnitTypeAndProjectId(MeasurementUnitType.Vehicle, projectId));
            allUnitsInGroup.addAll(
                    projectUnitsRepository.findAllByUnitTypeAndProjectId(MeasurementUnitType.Order, projectId));
        } else {
            allUnitsInGroup = projectUnitsRepository.findAllByUnitTypeAndProjectId(type, projectId);
        }
        // The localized text of each stored name is compared with the raw name given. A unit whose
        // name key localizes to "Pallet" conflicts with a new name "Pallet". The unit with unitId
        // is skipped so it does not conflict with itself.
        return allUnitsInGroup.stream()
                .filter(u -> unitId == null || !unitId.equals(u.getId()))
                .anyMatch(u -> localizedMessages.getMessage(u.getName()).equals(name));
    }
}
