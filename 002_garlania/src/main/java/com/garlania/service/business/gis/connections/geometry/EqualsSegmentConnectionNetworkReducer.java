/*
 * Removes repeated segments from polylines given as flat float arrays of lat, lon pairs. reduce
 * walks each connection point by point and checks every segment against one set of segments
 * already seen across all connections. A repeated segment cuts the current polyline, and each
 * piece with at least two points is emitted. FloatArrayBuilder holds the piece being built, and
 * Segment makes A-B equal to B-A.
 */
package com.garlania.service.business.gis.connections.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class EqualsSegmentConnectionNetworkReducer implements IConnectionNetworkReducer {

    @Override
    public List<float[]> reduce(List<float[]> connections) {
        Set<Segment> alreadyTaken = new HashSet<>();
        List<float[]> result = new ArrayList<>();

        for (float[] conn : connections) {
            // Fewer than two points form no segment, so such an entry gives no output.
            if (conn.length < 4) continue;

            FloatArrayBuilder current = new FloatArrayBuilder();
            float prevLat = conn[0];
            float prevLon = conn[1];
            current.add(prevLat, prevLon);

            for (int i = 2; i < conn.length; i += 2) {
                float lat = conn[i];
                float lon = conn[i + 1];

                Segment s = new Segment(prevLat, prevLon, lat, lon);

                // Example: once [0,0,1,1,2,2] is kept whole, a later [2,2,1,1,1,0] hits
                // (2,2)-(1,1). The lone start point is dropped, a new piece starts at (1,1), and
                // [1,1,1,0] is emitted.
                if (alreadyTaken.contains(s)) {
                    if (current.size() >= 4) {
                        result.add(current.build());
                    }
                    current.reset();
                    current.add(lat, lon);
                } else {
                    alreadyTaken.add(s);
                    current.add(lat, lon);
                }
                prevLat = lat;
                prevLon = lon;
            }

            if (current.size() >= 4) {
                result.add(current.build());
            }
        }

        return result;
    }

    /**
     * Reused for every connection: reset keeps the capacity, and build returns a trimmed copy.
     */
    static final class FloatArrayBuilder {
        private float[] buffer = new float[16];
        private int size = 0;

        void add(float lat, float lon) {
            ensureCapacity(size + 2);
            buffer[size++] = lat;
            buffer[size++] = lon;
        }

        int size() { return size; }

        void reset() { size = 0; }

        float[] build() {
            return Arrays.copyOf(buffer, size);
        }

        private void ensureCapacity(int needed) {
            // One doubling is enough because add only ever needs two more slots.
            if (needed > buffer.length) {
                buffer = Arrays.copyOf(buffer, buffer.length * 2);
            }
        }
    }

    static final class Segment {
        private final float ax, ay, bx, by;

        Segment(float ax, float ay, float bx, float by) {
            // Stores the smaller endpoint first, comparing the first coordinate and then the
            // second, so reversed segments compare equal.
            if (ax < bx || (ax == bx && ay <= by)) {
                this.ax = ax; this.ay = ay; this.bx = bx; this.by = by;
            } else {
                this.ax = bx; this.ay = by; this.bx = ax; this.by = ay;
            }
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Segment s)) return false;
            return Float.compare(ax, s.ax) == 0 && Float.compare(ay, s.ay) == 0
                && Float.compare(bx, s.bx) == 0 && Float.compare(by, s.by) == 0;
        }

        @Override
        public int hashCode() {
            // Agrees with equals because Float.compare returns 0 exactly when the floatToIntBits
            // values match.
            long h = 17;
            h = 31 * h + Float.floatToIntBits(ax);
            h = 31 * h + Float.floatToIntBits(ay);
            h = 31 * h + Float.floatToIntBits(bx);
            h = 31 * h + Float.floatToIntBits(by);
            return Long.hashCode(h);
        }
    }
}
