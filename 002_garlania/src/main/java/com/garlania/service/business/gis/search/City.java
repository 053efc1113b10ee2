/*
 * Mutable city record with builder; AuxDataProvider's row mapper leaves altNames and regionAltName
 * unset.
 */
package com.garlania.service.business.gis.search;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class City {

    private String name;
    private Country country;
    private String region;
    private String altNames;
    private double lat;
    private double lon;
    private int population;
    private String regionAltName;

}
