/*
 * A routing-graph node backed by destination data, from which it takes its name and location, plus
 * two sets of PathInfo objects attached to it. Lombok generates the builder, setters and equality.
 */
package com.garlania.service.business.milk_runs;

import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.location.Location;

import java.util.Optional;
import java.util.Set;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@Data
public class Facility extends Node {

    private IDestinationData facilityData;
    private Set<PathInfo> pathInfosFrom;
    private Set<PathInfo> pathInfosTo;

    @Override
    public Location getLocation() {
        // Yields null rather than failing when no facility data is set.
        return Optional.ofNullable(facilityData)
                .map(IFacilityData::getLocation)
                .orElse(null);
    }

    @Override
    public String getName() {
        // Unlike getLocation, this has no null guard and throws when facilityData is null.
        return facilityData.getName();
    }

    @Override
    public IDestinationData getFacilityData() {
        return facilityData;
    }
}
