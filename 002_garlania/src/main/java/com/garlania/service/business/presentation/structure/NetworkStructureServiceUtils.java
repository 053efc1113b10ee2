/*
 * Checks facilities sent by the client against the facilities currently in a scenario.
 * buildFacilitiesLookupMap indexes the scenario's factories, customers, sites, suppliers and
 * facility groups, first by type name and then by id. checkPersistableExists looks a facility up
 * in that map. A facility that is not found is marked removed with a localized message; one found
 * with a different name is marked changed; otherwise it is marked linkable.
 */
package com.garlania.service.business.presentation.structure;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.api.structure.ApiFacilityType;
import com.garlania.service.api.structure.ApiStructureFacility;
import com.garlania.service.api.structure.FacilitySourceParams;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

public class NetworkStructureServiceUtils {
    /**
     * Returns removed when no facility matches by type and id, or by the group fallback. Otherwise
     * the result depends on getDifference.
     */
    public static FacilitySourceParams checkPersistableExists(
            Map<String, Map<Long, IFacilityData>> lookupMap,
            ApiStructureFacility actualStructureFacility,
            String persistableType,
            LocalizedMessages localizedMessages
    ) {
        IFacilityData existingFacility = getPersistableIfExistsOrNullFast(
                lookupMap,
                persistableType,
                actualStructureFacility
        );
        if (existingFacility == null) {
            return FacilitySourceParams.removed(localizedMessages.getMessage(
                    Messages.NetworkStructureView_FacilityNotExistsOrRemoved
            ));
        } else {
            FacilitySourceParams difference = getDifference(actualStructureFacility, existingFacility, localizedMessages);
            return difference;
        }
    }

    /**
     * Only the name is compared at present. Message keys for the differences are joined with ", "
     * and localized together, so a single name difference yields just that key's message.
     */
    private static FacilitySourceParams getDifference(
            ApiStructureFacility actualStructureFacility,
            IFacilityData existingFacility,
            LocalizedMessages localizedMessages
    ) {
        List<String> difference = new ArrayList<>();
        boolean nameDifference = checkParameter("name", actualStructureFacility, existingFacility);
        if (nameDifference) {
            difference.add(Messages.NetworkStructureView_FacilityNameDifference);
        }

        if (difference.isEmpty()) {
            return FacilitySourceParams.linkable();
        } else {
            return FacilitySourceParams.changed(localizedMessages.getComplexMessage(String.join(", ", difference)));
        }
    }

    /**
     * Supports "name" and "icon"; any other parameter name reports no difference. The stored
     * value's equals is called, so a null stored value throws NullPointerException. A null client
     * value with a non-null stored one counts as a difference.
     */
    private static boolean checkParameter(
            String parameterName,
            ApiStructureFacility actualStructureFacility,
            IFacilityData existingFacility
    ) {
        if (parameterName.equals("name")) {
            String actualParameter = actualStructureFacility.getName();
            String existingParameter = existingFacility.getName();
            if (!existingParameter.equals(actualParameter)) {
                return true;
            }
        } else if (parameterName.equals("icon")) {
            Long actualParameter = actualStructureFacility.getIconId();
            Long existingParameter = existingFacility.getIcon().getId();
            if (!existingParameter.equals(actualParameter)) {
                return true;
            }
        }
        return false;
    }

    /**
     * List-based lookup: it searches the type's list by id and then falls back to the facility
     * groups.
     */
    @Nullable
    private static IFacilityData getPersistableIfExistsOrNull(
            Map<String, List<IFacilityData>> typeIdMap,
            String persistableType,
            ApiStructureFacility actualStructureFacility
    ) {
        Long persistableId = actualStructureFacility.getId();
        List<IFacilityData> typeIds = typeIdMap.get(persistableType);
        if (typeIds != null && !typeIds.isEmpty()) {
            IFacilityData found = typeIds.stream()
                    .filter(f -> persistableId.equals(f.getId()))
                    .findFirst().orElse(null);
            if (found != null) {
                return found;
            }
        }
        return checkGroupsOrNull(typeIdMap, actualStructureFacility);
    }

    /**
     * For MIXED, each type map is searched and the first hit wins. Map iteration order is
     * unspecified, so an id present under two types may resolve to either one. Other types try
     * their own map and then the group map; for example a SITE with id 7 that is found only among
     * groups returns that group.
     */
    @Nullable
    private static IFacilityData getPersistableIfExistsOrNullFast(
            Map<String, Map<Long, IFacilityData>> lookupMap,
            String persistableType,
            ApiStructureFacility actualStructureFacility
    ) {
        Long persistableId = actualStructureFacility.getId();
        if (ApiFacilityType.MIXED.name().equals(persistableType)) {
            return lookupMap.values()
                    .stream()
                    .map(typeMap -> typeMap.get(persistableId))
                    .filter(f -> f != null).findFirst().orElse(null);
        } else {
            Map<Long, IFacilityData> typeMap = lookupMap.get(persistableType);
            if (typeMap != null) {
                IFacilityData found = typeMap.get(persistableId);
                if (found != null) {
                    return found;
                }
            }

            Map<Long, IFacilityData> groupMap = lookupMap.get(ApiFacilityType.GROUP.name());
            if (groupMap == null) return null;
            return groupMap.get(persistableId);
        }

    }

    /**
     * Linear search of the GROUP list by id; returns null when there are no groups or no match.
     */
    @Nullable
    private static IFacilityData checkGroupsOrNull(Map<String, List<IFacilityData>> typeIdMap, ApiStructureFacility actualStructureFacility) {
        List<IFacilityData> typeIds = typeIdMap.get(ApiFacilityType.GROUP.name());
        if (typeIds == null || typeIds.isEmpty()) {
            return null;
        } else {
            Long persistableId = actualStructureFacility.getId();
            return typeIds.stream()
                    .filter(f -> persistableId.equals(f.getId()))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * A null or empty list adds no key at all, so lookups for that type find no map. Among items
     * with the same id, the later one overwrites the earlier.
     */
    public static void putToLookupMap(Map<String, Map<Long, IFacilityData>> result, String key, List<? extends IFacilityData> items) {
        if (items == null || items.isEmpty()) {
            return;
        }
        Map<Long, IFacilityData> map = new HashMap<>();
        items.forEach(f -> map.put(f.getId(), f));
        result.put(key, map);
    }

    /**
     * Returns an empty map when there is no manager or no scenario, and then every facility
     * checked against it comes out as removed.
     */
    public static Map<String, Map<Long, IFacilityData>> buildFacilitiesLookupMap(ScenarioManager scenarioManager, Long scenarioId) {
        if (scenarioManager == null) {
            return new HashMap<>();
        }
        Scenario scenario = scenarioManager.getScenario(scenarioId);
        if (scenario == null) {
            return new HashMap<>();
        }
        Map<String, Map<Long, IFacilityData>> facilitiesLookupMap = new HashMap<>();
        putToLookupMap(facilitiesLookupMap, ApiFacilityType.FACTORY.name(), scenario.getFactories());
        putToLookupMap(facilitiesLookupMap, ApiFacilityType.CLIENT.name(), scenario.getCustomers());
        putToLookupMap(facilitiesLookupMap, ApiFacilityType.SITE.name(), scenario.getDcs());
        putToLookupMap(facilitiesLookupMap, ApiFacilityType.SUPPLIER.name(), scenario.getSuppliers());
        putToLookupMap(facilitiesLookupMap, ApiFacilityType.GROUP.name(), scenario.getFacilityGroups());
        return facilitiesLookupMap;
    }
}
