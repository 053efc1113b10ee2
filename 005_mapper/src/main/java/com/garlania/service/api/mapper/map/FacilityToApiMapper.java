/*
 * Declares a ModelMapper property map that copies a facility's id, type, name and exclusion flag,
 * plus its location's coordinates, country, region and coordinate auto-fill flag, into the flat
 * fields of the API facility.
 */
package com.garlania.service.api.mapper.map;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.service.api.map.ApiFacility;

import org.modelmapper.PropertyMap;

public class FacilityToApiMapper extends PropertyMap<FacilityData, ApiFacility> {
    @Override
    protected void configure() {
        map(source.getId(), destination.id);
        map(source.getFacilityType(), destination.type);
        map(source.getName(), destination.name);
        map(source.getLocation().getLatitude(), destination.latitude);
        map(source.getLocation().getLongitude(), destination.longitude);
        // index and filtered get the fixed values 0 and false for every mapped facility; nothing
        // from the source is read for them.
        map(0, destination.index);
        map(false, destination.filtered);
        map(source.isExcluded(), destination.excluded);

        map(source.getLocation().getCountry(), destination.country);
        map(source.getLocation().getRegion(), destination.region);
        map(source.getLocation().isAutoFindCoordinates(), destination.autofillCoordinates);

    }

}
