package com.garlania.service.business.gis;

import com.graphhopper.jackson.ResponsePathDeserializerHelper;
import com.graphhopper.util.PointList;

import jakarta.annotation.Nonnull;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class RouteTransferUtils {
    /**
     * Converts route coordinate pairs into a WKB-like linestring layout with
     * float coordinates.
     */
    public static byte[] arrayCordsToWKB(float[] cords) {
        // Expects an even length, with each pair becoming one point. For example, 3 points take 9
        // + 24 = 33 bytes.
        int pointCount = cords.length / 2;

        // Allocate buffer: 1 byte order + 4 type + 4 numPoints + 8*pointCount
        ByteBuffer buffer = ByteBuffer.allocate(9 + pointCount * 8);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Byte order flag
        buffer.put((byte) 1); // 1 = little endian

        // WKB type for LINESTRING (2D)
        buffer.putInt(2);

        // Number of points
        buffer.putInt(pointCount);

        // Points
        for (int i = 0; i < cords.length; i += 2) {
            // Coordinates are written as 4-byte floats rather than 8-byte doubles, so only
            // WKBToArrayCords reads this back.
            buffer.putFloat(cords[i]); // x
            buffer.putFloat(cords[i + 1]); // y
        }

        return buffer.array();
    }

    /**
     * Converts the WKB-like linestring layout with float coordinates back into
     * route coordinate pairs.
     */
    public static float[] WKBToArrayCords(byte[] wkb) {
        ByteBuffer buffer = ByteBuffer.wrap(wkb);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // Always reads little-endian. The flag and type bytes are not checked.
        buffer.get(); // skip byte order flag
        buffer.getInt(); // skip geometry type

        int pointCount = buffer.getInt();

        float[] result = new float[pointCount * 2];

        for (int i = 0; i < pointCount; i++) {
            result[i * 2] = buffer.getFloat(); // x
            result[i * 2 + 1] = buffer.getFloat(); // y
        }

        return result;
    }

    /**
     * Decodes a GraphHopper encoded polyline into route coordinates, framed by
     * the given start and end points.
     */
    public static float[] encodedPolylineToArrayCoords(@Nonnull String encoded, float startLat, float startLon, float endLat, float endLon) {
        // A scale of 1e5 means five decimal digits per coordinate in the encoded string.
        final double PRECISION_SCALE = 100_000.0;

        PointList pointList = ResponsePathDeserializerHelper.decodePolyline(encoded, 4, false, PRECISION_SCALE);
        if (pointList.isEmpty()) {
            throw new IllegalArgumentException("Empty encoded polyline");
        }

        int size = pointList.size();
        // Exact comparison. A decoded first or last point is dropped only when it equals the given
        // endpoint exactly. Otherwise it is kept, and the given endpoint is added as well.
        boolean skipFirst = pointList.getLon(0) == startLon && pointList.getLat(0) == startLat;
        boolean skipLast = pointList.getLon(size - 1) == endLon && pointList.getLat(size - 1) == endLat;
        int pointsToCopy = size - (skipFirst ? 1 : 0) - (skipLast ? 1 : 0);

        // Room for the copied points plus the forced start and end. For example, 5 decoded points
        // with only the first matching give 4 + 2 = 6 points, which is 12 floats.
        float[] result = new float[pointsToCopy * 2 + 4];

        int idx = 0;
        // Output order is lon, lat, even though the parameters take lat first.
        result[idx++] = startLon;
        result[idx++] = startLat;

        for (int i = skipFirst ? 1 : 0; i < (skipLast ? size - 1 : size); i++) {
            result[idx++] = (float) pointList.getLon(i);
            result[idx++] = (float) pointList.getLat(i);
        }

        result[idx++] = endLon;
        result[idx] = endLat;

        return result;
    }
}
