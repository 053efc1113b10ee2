/*
 * Serves a project's icons in API form and handles creating, updating, deleting and bulk-syncing
 * them, with each returned icon flagged by whether the project uses it. Deleting an icon first
 * points every reference to it at a default icon. Those references are facilities in the project's
 * scenarios, new-site icons in GFA and GFA-with-roads run configurations, and sites in GFA run
 * results. Each repointed reference adds a change model, and the change models are sent as
 * notifications after the delete. Bulk sync sends each requested icon to add, update or leaves it
 * as is, then deletes project icons the request leaves out. Lists come back with default icons
 * first and, within each group, by ascending id.
 */
package com.garlania.service.services;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.GFAData;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.icon.ApiIcon;
import com.garlania.service.api.mapper.ApiModelMapper;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.services.notifications.NotificationService;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class IconService {

    private final ScenarioManager scenarioManager;
    private final IconManager iconManager;
    private final TableManager tableManager;
    private final ExperimentManager experimentManager;
    private final PersistableManager persistableManager;
    private final RunManager runManager;
    private final ApiModelMapper mapper;
    private final NotificationService notificationService;

    /**
     * Spring injects every collaborator through this constructor, and the fields stay final
     * afterwards.
     */
    public IconService(ScenarioManager scenarioManager, IconManager iconManager, TableManager tableManager,
                       ExperimentManager experimentManager, PersistableManager persistableManager,
                       RunManager runManager, ApiModelMapper mapper, NotificationService notificationService) {
        this.scenarioManager = scenarioManager;
        this.iconManager = iconManager;
        this.tableManager = tableManager;
        this.experimentManager = experimentManager;
        this.persistableManager = persistableManager;
        this.runManager = runManager;
        this.mapper = mapper;
        this.notificationService = notificationService;
    }

    @Transactional(readOnly = true)
    public ApiIcon get(Long id) {
        Icon icon = iconManager.get(id);
        Long projectId = icon.getProjectId();
        // The "using" flag is not stored state; it is computed again from the icon manager on
        // every read and set before mapping.
        icon.setUsing(isUsing(icon.getId(), projectId));
        return mapper.map(icon, ApiIcon.class);
    }

    @Transactional(readOnly = true)
    public List<ApiIcon> getIcons(FacilityType type, Long projectId) {
        // Two stable sorts are chained, so the last one wins and the first only breaks ties. With
        // ids 3 (default), 1 and 2 (default), the order is 2, 3, 1: reversing the Boolean
        // comparator puts true first, and id order is kept inside each group.
        List<ApiIcon> result = iconManager.getIcons(type, projectId).stream().map(i -> {
            i.setUsing(isUsing(i.getId(), i.getProjectId()));
            return mapper.map(i, ApiIcon.class);
        }).sorted(Comparator.comparing(ApiIcon::getId))
                .sorted(Comparator.comparing(ApiIcon::isDefaultIcon).reversed())
                .toList();
        return result;
    }

    @Transactional(readOnly = true)
    public List<ApiIcon> getIcons(Long projectId) {
        // Same as the typed overload, but covers icons of all types in the project.
        List<ApiIcon> result = iconManager.getIcons(projectId).stream().map(i -> {
                    i.setUsing(isUsing(i.getId(), i.getProjectId()));
                    return mapper.map(i, ApiIcon.class);
                }).sorted(Comparator.comparing(ApiIcon::getId))
                .sorted(Comparator.comparing(ApiIcon::isDefaultIcon).reversed())
                .toList();
        return result;
    }

    @Transactional
    public boolean remove(Long id, String username) {
        Icon icon = iconManager.get(id);
        // Throws a not-found exception when no icon has this id, before any reference is touched.
        ManagerException.throwNotFoundIf(icon == null, "Icon", id);
        Long projectId = icon.getProjectId();
        // Facilities get the project's default icon of the deleted icon's own type.
        Icon defaultIcon = iconManager.getDefaultIcon(icon.getType(), projectId);
        List<ChangeModel> changeModels = new ArrayList<>();
        // Gives null when the icon has no type.
        Class<? extends FacilityData<?>> cls = getFacilityClass(icon);
        for (Scenario scenario : scenarioManager.getScenariosByProjectId(projectId)) {
            for (FacilityData<?> d : scenario.getPersistables(false, cls)) {
                if (d.getIcon() != null && Objects.equals(d.getIcon().getId(), icon.getId())) {
                    // The reassignment is made not undoable.
                    persistableManager.setIconNotUndoable(scenario, d, "icon", defaultIcon);

                    // The lookup is static, keyed by scenario type and concrete facility class; a
                    // missing table gives a change model with a null tableId.
                    var tableData = TableManager.getTableData(scenario.getType(), d.getClass());
                    final ChangeModel tableModel = ChangeModel.builder()
                            .tableId(tableData != null ? tableData.getId() : null)
                            .scenarioId(scenario.getId())
                            .type("table-data")
                            .build();
                    // Each matched facility adds a table-data model and a facility model. Several
                    // facilities in one scenario therefore add repeated models.
                    changeModels.add(tableModel);
                    final ChangeModel mapModel =
                            ChangeModel.builder().scenarioId(scenario.getId()).type("facility").build();
                    changeModels.add(mapModel);
                }
            }
        }

        // The lists are cast to GFAData or AGFAData by experiment type. Their new-site icon is
        // reset to the DC default icon, whatever type the deleted icon has.
        List<IExperimentData> gfaRunConfigurationList =
                experimentManager.getRunConfigurationsByProjectId(ExperimentType.GFA, true, projectId);
        if (gfaRunConfigurationList != null && !gfaRunConfigurationList.isEmpty()) {
            for (IExperimentData data : gfaRunConfigurationList) {
                if (((GFAData) data).getNewSiteIcon() != null
                        && Objects.equals(((GFAData) data).getNewSiteIcon().getId(), icon.getId())) {
                    experimentManager.setNotUndoable(data, "newSiteIcon",
                            iconManager.getDefaultIcon(FacilityType.DC, projectId));
                    ChangeModel experimentModel = getIconChangeModel(data.getId(), data.getScenarioId());
                    changeModels.add(experimentModel);
                }
            }
        }

        List<IExperimentData> gfaWithRoadsRunConfigurationList =
                experimentManager.getRunConfigurationsByProjectId(ExperimentType.GFA_WITH_ROADS, true, projectId);
        if (gfaWithRoadsRunConfigurationList != null && !gfaWithRoadsRunConfigurationList.isEmpty()) {
            for (IExperimentData data : gfaWithRoadsRunConfigurationList) {
                if (((AGFAData) data).getNewSiteIcon() != null
                        && Objects.equals(((AGFAData) data).getNewSiteIcon().getId(), icon.getId())) {
                    experimentManager.setNotUndoable(data, "newSiteIcon",
                            iconManager.getDefaultIcon(FacilityType.DC, projectId));
                    ChangeModel experimentModel = getIconChangeModel(data.getId(), data.getScenarioId());
                    changeModels.add(experimentModel);
                }
            }
        }

        // The call takes only the experiment type. The instanceof test keeps just the GFARun
        // entries, whose sites are checked one by one. One run can add a change model for each
        // matching site.
        for (IExperimentRun<?> run : runManager.getResults(ExperimentType.GFA)) {
            if (run instanceof GFARun gfa) {
                for (SiteData d : gfa.getSites()) {
                    if (d.getIcon() != null && Objects.equals(d.getIcon().getId(), icon.getId())) {
                        runManager.setNotUndoable(d, "icon", iconManager.getDefaultIcon(FacilityType.DC, projectId));
                        ChangeModel experimentModel = getIconChangeModel(run.getId(), run.getScenario().getScenarioId());
                        changeModels.add(experimentModel);
                    }
                }
            }
        }

        // The icon is removed only after all references have been repointed, inside the same
        // transaction.
        iconManager.remove(icon);

        // No notification is sent when nothing referenced the icon.
        if (!changeModels.isEmpty()) {
            notificationService.sendNotificationMessages(changeModels, username);
        }
        return true;
    }

    @Transactional
    public ApiIcon add(ApiIcon apiIcon) {
        // A fresh entity is built from the request, so any id in the request is ignored; the
        // manager's add supplies the stored identity.
        Icon icon = new Icon();
        icon.setType(apiIcon.type);
        icon.setColor(apiIcon.red, apiIcon.green, apiIcon.blue);
        icon.setDefaultIcon(apiIcon.defaultIcon);
        icon.setProjectId(apiIcon.projectId);
        Icon addedIcon = iconManager.add(icon);
        addedIcon.setUsing(isUsing(addedIcon.getId(), addedIcon.getProjectId()));
        return mapper.map(addedIcon, ApiIcon.class);
    }

    @Transactional
    public ApiIcon update(String id, int red, int green, int blue, boolean isDefault) {
        // The id is passed as a String, and the manager looks up and changes the color and default
        // flag. The icon type cannot change here.
        Icon updatedIcon = iconManager.update(id, red, green, blue, isDefault);
        Long projectId = updatedIcon.getProjectId();
        updatedIcon.setUsing(isUsing(updatedIcon.getId(), projectId));
        return mapper.map(updatedIcon, ApiIcon.class);
    }

    @Transactional
    public List<ApiIcon> bulkUpdate(List<ApiIcon> updateRequest, long projectId, String requestedUsername) {
        List<ApiIcon> result = new ArrayList<>();
        // Project icons are read before any adds. Icons created during this call are therefore not
        // in the list and cannot be picked for removal.
        List<Icon> projectIcons = iconManager.getIcons(projectId);
        // The filter has a side effect: entries with a null id are added immediately as toList
        // runs and leave the request list. Only entries that have an id go on to matching.
        updateRequest = updateRequest.stream().filter(apiIcon -> {
            if (apiIcon.getId() == null) {
                result.add(add(apiIcon));
                return false;
            }
            return true;
        }).toList();
        List<ApiIcon> finalUpdateRequest = updateRequest;
        List<Long> iconsForRemove = new ArrayList<>();
        projectIcons.forEach(icon -> {
            // The request id is parsed with Long.valueOf to compare with the entity id. Request
            // entries whose id matches no project icon are left out of the result.
            ApiIcon inputIcon = finalUpdateRequest.stream().filter(
                                         apiIcon -> Long.valueOf(apiIcon.getId()).equals(icon.getId())
                                 ).findFirst()
                                 .orElse(null);
            if (inputIcon != null) {
                if (iconChanged(icon, inputIcon)) {
                    result.add(update(inputIcon.getId(), inputIcon.getRed(), inputIcon.getGreen(),
                            inputIcon.getBlue(), inputIcon.isDefaultIcon()));
                } else {
                    // Unchanged icons are returned as the client sent them, with no new manager
                    // lookup.
                    result.add(inputIcon);
                }
            } else {
                // Removals are collected and run after the loop, so matching is done against the
                // full snapshot first.
                iconsForRemove.add(icon.getId());
            }
        });
        // Each removal goes through remove, so each deleted icon reassigns its own references and
        // sends its own notification batch under the same username.
        iconsForRemove.forEach(iconId -> remove(iconId, requestedUsername));
        // Same ordering as getIcons: default icons first, then by id.
        return result.stream().sorted(Comparator.comparing(ApiIcon::getId))
                .sorted(Comparator.comparing(ApiIcon::isDefaultIcon).reversed())
                .toList();
    }

    /**
     * The arguments are passed to the manager in the order project id, then icon id. Since the
     * parameters are primitive, a null Long from the caller fails on unboxing.
     */
    private boolean isUsing(long iconId, long projectId) {
        return iconManager.isIconUsed(projectId, iconId);
    }

    private boolean iconChanged(Icon projectIcon, ApiIcon inputIcon) {
        // Any difference in default flag, type or one of the three color channels counts as a
        // change. Equal values skip the update call.
        return projectIcon.isDefaultIcon() != inputIcon.isDefaultIcon() ||
                projectIcon.getType() != inputIcon.getType() ||
                projectIcon.getRed() != inputIcon.getRed() ||
                projectIcon.getGreen() != inputIcon.getGreen() ||
                projectIcon.getBlue() != inputIcon.getBlue();
    }

    private Class<? extends FacilityData<?>> getFacilityClass(Icon icon) {
        return icon.getType() == null ? null : icon.getType().getFacilityClass();
    }

    /**
     * Builds an experiment-settings change for a run configuration or a run, keyed by its id and
     * its scenario.
     */
    private ChangeModel getIconChangeModel(Long rcId, Long scenarioId) {
        return ChangeModel.builder()
                .rcId(rcId)
                .scenarioId(scenarioId)
                .type("experiment-settings")
                .build();
    }
}
