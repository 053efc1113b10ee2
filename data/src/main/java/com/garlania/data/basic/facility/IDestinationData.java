package com.garlania.data.basic.facility;

/**
 * A facility (or group) that can receive products: a customer or a site.
 */
public interface IDestinationData extends IFacilityData {
}
