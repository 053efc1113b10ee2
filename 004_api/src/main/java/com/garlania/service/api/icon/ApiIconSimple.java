/*
 * Plain data holder pairing a string id with a FacilityType value.
 */
package com.garlania.service.api.icon;

import com.garlania.data.basic.facility.FacilityType;

public class ApiIconSimple {

    public String id;

    public FacilityType type;

}
