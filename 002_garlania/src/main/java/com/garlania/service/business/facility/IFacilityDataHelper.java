/*
 * Declares two overloads that turn a facility's name, parent region id, type, latitude and
 * longitude, welcome messages and a compound command into a FacilityData<?>; the second overload
 * also takes palette tags.
 */
package com.garlania.service.business.facility;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.localization.LocalizedMessages;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IFacilityDataHelper {
    /**
     * The type must not be null, while the parent facility id, default start time and loaded city
     * may each be null.
     */
    FacilityData<?> createFacilityCommand(
            final String facilityName,
            final long parentRegionId,
            @NotNull final FacilityType type,
            final double latitude,
            final double longitude,
            final LocalizedMessages welcomeMessages,
            final CompoundCommand addDependentDataCommand,
            @Nullable final Long parentFacilityId,
            @Nullable final String defaultStartTime,
            @Nullable final City loadedCityInfo);


    /**
     * Takes the same arguments as the first overload plus a non-null set of palette tags.
     */
    FacilityData<?> createFacilityCommand(
            final String name,
            final long parentRegionId,
            @NotNull final FacilityType type,
            final double latitude,
            final double longitude,
            final LocalizedMessages welcomeMessages,
            final CompoundCommand addDependentDataCommand,
            @Nullable final Long parentFacilityId,
            @Nullable final String defaultStartTime,
            @Nullable final City loadedCityInfo,
            @NotNull final Set<String> paletteTags
    );
}
