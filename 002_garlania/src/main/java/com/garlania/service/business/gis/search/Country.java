package com.garlania.service.business.gis.search;

import lombok.Builder;
import lombok.Data;

/**
 * Country, identified by its iso codes.
 *
 */
@Builder
@Data
public class Country {
    private String iso;
    private String iso3;
    private String name;
    private String altName;
}
