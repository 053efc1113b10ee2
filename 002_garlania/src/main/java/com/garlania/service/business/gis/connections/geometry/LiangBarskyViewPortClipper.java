/*
 * Clips polylines to an axis-aligned box and splits them where they leave it. clip handles each
 * path one segment at a time. A segment with both ends inside is kept as it is; any other segment
 * goes through liangBarsky, which uses clipTest to narrow the fields t0 and t1 to the visible
 * part. Visible pieces that join up are collected into runs held in a DoubleArray, and each run of
 * at least two points becomes one output array.
 */
package com.garlania.service.business.gis.connections.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class LiangBarskyViewPortClipper implements IConnectionViewPortClipper {

    @Override
    public List<double[]> clip(List<double[]> connections, double minLat, double maxLat, double minLon, double maxLon) {
        List<double[]> result = new ArrayList<>();
        // Scratch buffer for the visible part of the current segment; it is overwritten each
        // iteration and copied into the run right away.
        double[] seg = new double[4];

        for (double[] path : connections) {
            int points = path.length / 2;
            if (points < 2) continue;

            DoubleArray current = null;

            for (int i = 0; i < points - 1; i++) {
                // The first value of each pair is tested against the latitude bounds and the
                // second against the longitude bounds.
                double x0 = path[i * 2];
                double y0 = path[i * 2 + 1];
                double x1 = path[(i + 1) * 2];
                double y1 = path[(i + 1) * 2 + 1];

                final boolean in0 = pointInside(x0, y0, minLat, maxLat, minLon, maxLon);
                final boolean in1 = pointInside(x1, y1, minLat, maxLat, minLon, maxLon);

                boolean visible;
                if (in0 && in1) {
                    seg[0] = x0; seg[1] = y0;
                    seg[2] = x1; seg[3] = y1;
                    visible = true;
                } else {
                    visible = liangBarsky(x0, y0, x1, y1, minLat, maxLat, minLon, maxLon, seg);
                }

                // A segment wholly outside, or one starting outside that re-enters the box, ends the
                // current run.
                if (current != null && (!visible || !in0)) {
                    if (current.hasLine()) result.add(current.toArray());
                    current = null;
                }
                // A new run begins with the clipped start point. A continuing run only needs the
                // end point, because its start equals the previous segment's end.
                if (visible) {
                    if (current == null) {
                        current = new DoubleArray(16);
                        current.add(seg[0], seg[1]);
                    }
                    current.add(seg[2], seg[3]);
                }
            }

            if (current != null && current.hasLine()) {
                result.add(current.toArray());
            }
        }

        return result;
    }

    /**
     * Entry and exit parameters along the segment being clipped; liangBarsky resets them to 0 and
     * 1 before the clipTest calls.
     */
    private double t0, t1;

    boolean liangBarsky(double x0, double y0, double x1, double y1,
                        double minX, double maxX, double minY, double maxY, double[] out) {
        double dx = x1 - x0;
        double dy = y1 - y0;
        t0 = 0;
        t1 = 1;

        // Example: box 0..10 on both axes and segment (-5,5) to (5,5), so dx=10. The first test
        // gives r=0.5 and raises t0 to 0.5, the second gives r=1.5 and leaves t1 at 1, and the dy
        // tests pass with p=0. The output is (0,5) to (5,5).
        if (!clipTest(-dx, x0 - minX)) return false;
        if (!clipTest( dx, maxX - x0)) return false;
        if (!clipTest(-dy, y0 - minY)) return false;
        if (!clipTest( dy, maxY - y0)) return false;

        out[0] = x0 + t0 * dx;
        out[1] = y0 + t0 * dy;
        out[2] = x0 + t1 * dx;
        out[3] = y0 + t1 * dy;
        return true;
    }

    boolean clipTest(double p, double q) {
        // A p of zero means the segment runs parallel to this edge, so it is visible only if its
        // start lies on the inner side.
        if (p == 0) return q >= 0;
        double r = q / p;
        // Negative p means the line enters across this edge, so r can only raise t0; positive p
        // means it leaves, so r can only lower t1. An empty interval rejects the segment.
        if (p < 0) {
            if (r > t1) return false;
            if (r > t0) t0 = r;
        } else {
            if (r < t0) return false;
            if (r < t1) t1 = r;
        }
        return true;
    }

    static boolean pointInside(double x, double y, double minX, double maxX, double minY, double maxY) {
        // Bounds are inclusive, so points on the edge count as inside.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    private static final class DoubleArray {
        private double[] data;
        private int size;

        DoubleArray(int capacity) {
            data = new double[capacity];
        }

        void add(double x, double y) {
            if (size + 2 > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            data[size++] = x;
            data[size++] = y;
        }

        boolean hasLine() { return size >= 4; }

        double[] toArray() {
            return Arrays.copyOf(data, size);
        }
    }
}
