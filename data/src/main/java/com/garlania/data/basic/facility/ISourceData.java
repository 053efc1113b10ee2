package com.garlania.data.basic.facility;

/**
 * A facility (or group) that can ship products: a site or a supplier.
 */
public interface ISourceData extends IFacilityData {
}
