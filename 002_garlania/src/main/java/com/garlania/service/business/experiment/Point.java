/*
 * Represents a position on a sphere both as latitude and longitude in degrees and as Cartesian x,
 * y, z. Whichever form is given at construction, the other is computed from it. Equality compares
 * only latitude and longitude within 1e-5 degrees and ignores radius and name.
 */
package com.garlania.service.business.experiment;

import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.simulation.model.ILocationSim;

public class Point {

    static final double accuracy = Math.pow(10, -5);
    /**
     * Degrees-to-radians factor; dividing by it turns radians back into degrees.
     */
    static final double c = (Math.PI / 180);

    private final double lat, lon, x, y, z, radius;
    String name = "";

    public Point(double lat, double lon, double radius) {
        this.lat = lat;
        this.lon = lon;
        this.radius = radius;

        // Example: lat 0, lon 90, radius 1 gives x close to 0, y 1 and z 0.
        x = radius * Math.cos(c * lat) * Math.cos(c * lon);
        y = radius * Math.cos(c * lat) * Math.sin(c * lon);
        z = radius * Math.sin(c * lat);
    }

    public Point(double lat, double lon) {
        this(lat, lon, 6378137.0);
    }

    public Point(double[] xyz) {
        x = xyz[0];
        y = xyz[1];
        z = xyz[2];

        // The radius is the vector length. A zero vector gives radius 0, and the divisions below
        // then give NaN angles.
        radius = Math.pow(Math.pow(x, 2) + Math.pow(y, 2) + Math.pow(z, 2), 0.5);

        // atan2 keeps the longitude within -180 to 180 degrees.
        lon = Math.atan2(y / radius, x / radius) / c;

        double pow_x_y = Math.pow(radius, 2);
        // This equals sqrt(x*x + y*y) / radius, the cosine of the latitude, so atan2 with z /
        // radius below gives the latitude. Example: xyz (0, 0, 5) gives hyp 0 and lat 90.
        double hyp = Math.sqrt(x * x / pow_x_y + y * y / pow_x_y);

        lat = Math.atan2(z / radius, hyp) / c;
    }

    public Point(IFacilityData fd) {
        this(fd.getLocation().getLatitude(), fd.getLocation().getLongitude());
        // Only this constructor sets a name; toString prints the name instead of the coordinates
        // when one is present.
        this.name = fd.getName();
    }

    public Point(ILocationSim ls){
        this(ls.getLatitude(), ls.getLongitude());
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        // Example: an unnamed point at 52.5, 13.4 prints "52.5;13.4".
        return name == null || name.equals("") ? lat + ";" + lon : name;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Point other = (Point) obj;
        if (Math.abs(other.lat - lat) > accuracy)
            return false;
        else if (Math.abs(other.lon - lon) > accuracy)
            return false;
        return true;
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public int hashCode() {
        // equals compares lat and lon within a tolerance, so any two points may be equal through
        // a chain of near neighbours; only a value that ignores the coordinates stays consistent.
        return 17;
    }
}
