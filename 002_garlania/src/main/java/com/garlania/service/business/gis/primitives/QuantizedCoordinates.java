/*
 * Stores a from/to point pair as integers in millionths of a degree and packs each point's
 * longitude and latitude into one long. Equality and hashing use only those two longs, so inputs
 * that round to the same millionth are equal. The accessors divide back to float.
 */
package com.garlania.service.business.gis.primitives;

import lombok.Getter;

/**
 * Pair of geo points (from/to) stored as quantized integers,
 * each point packed into a single long.
 */
@Getter
public class QuantizedCoordinates {

    /**
     * Scale factor: 12.3456789 quantizes to 12345679, and dequantizing divides in float, so
     * results carry float rather than double precision.
     */
    private static final float QUANT = 1_000_000f;

    private final long from;
    private final long to;

    // Quantized coordinates
    private final int quantizedFromLongitude;
    private final int quantizedFromLatitude;
    private final int quantizedToLongitude;
    private final int quantizedToLatitude;

    public QuantizedCoordinates(double lonFrom, double latFrom, double lonTo, double latTo) {
        this.quantizedFromLongitude = quantize(lonFrom);
        this.quantizedFromLatitude = quantize(latFrom);
        this.quantizedToLongitude = quantize(lonTo);
        this.quantizedToLatitude = quantize(latTo);

        this.from = pack(quantizedFromLongitude, quantizedFromLatitude);
        this.to = pack(quantizedToLongitude, quantizedToLatitude);
    }

    public float lonFrom() {
        return dequantize(quantizedFromLongitude);
    }

    public float latFrom() {
        return dequantize(quantizedFromLatitude);
    }

    public float lonTo() {
        return dequantize(quantizedToLongitude);
    }

    public float latTo() {
        return dequantize(quantizedToLatitude);
    }

    @Override
    public int hashCode() {
        // Combines the two packed longs with the usual 31 multiplier, matching the fields equals
        // compares.
        int h = Long.hashCode(from);
        h = 31 * h + Long.hashCode(to);
        return h;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof QuantizedCoordinates k)) return false;
        return from == k.from && to == k.to;
    }

    /**
     * Longitude takes the upper 32 bits; masking latitude with 0xFFFFFFFFL stops sign extension of
     * a negative value, so lon 1, lat -1 packs to 0x00000001FFFFFFFF.
     */
    private static long pack(int q1, int q2) {
        return ((long) q1 << 32) | (q2 & 0xFFFFFFFFL);
    }

    /**
     * Within ±180 degrees the scaled value stays within ±180000000, inside int range.
     */
    private static int quantize(double cord) {
        return (int) Math.round(cord * QUANT);
    }

    private static float dequantize(int cord) {
        return cord / QUANT;
    }

}
