package com.garlania.service.business.experiment;

/**
 * Specifies various types of distances between two points / locations. Various
 * experiment types may require different distances.
 */
public enum DistanceTypes {

    /**
     * Degrees are summed directly, not converted to km.
     */
    MANHATTAN, // sum of latitude and longitude differences
    GREAT_CIRCLE,
    EUCLIDIAN,
    /**
     * Same sum as MANHATTAN, but over the x, y and z coordinates.
     */
    MANHATTAN_XYZ
}
