/*
 * Marker type with no members for extra data attached to GIS facility labels.
 */
package com.garlania.service.business.presentation.gis;

public interface IGISFacilityLabelExtraData {
}
