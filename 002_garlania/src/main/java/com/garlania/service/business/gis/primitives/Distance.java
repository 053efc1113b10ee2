/*
 * Immutable distance value tagged REAL or VECTOR; the private constructor means instances come
 * only from the static factories.
 */
package com.garlania.service.business.gis.primitives;

import lombok.Getter;

@Getter
public class Distance {

    private final DistanceType type;
    private final double distance;

    private Distance(DistanceType type, double distance) {
        this.type = type;
        this.distance = distance;
    }

    public static Distance createReal(double distance) {
        return new Distance(DistanceType.REAL, distance);
    }

    public static Distance createVector(double distance) {
        return new Distance(DistanceType.VECTOR, distance);
    }

    /**
     * Maps an integer code to a kind: 0 gives REAL, 1 gives VECTOR, and any other value throws
     * IllegalArgumentException.
     */
    public static Distance create(double distance, int distanceType) {
        return switch (distanceType) {
            case 0 -> createReal(distance);
            case 1 -> createVector(distance);
            default -> throw new IllegalArgumentException("Invalid distance type");
        };
    }

    public enum DistanceType {
        REAL,
        VECTOR,
    }

}
