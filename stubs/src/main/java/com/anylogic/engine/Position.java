// Stand-in for the outside simulation engine: a geographic position.
package com.anylogic.engine;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Latitude and longitude in degrees. Also used as a reusable output holder by markup segments.
 */
@Getter
@NoArgsConstructor
@AllArgsConstructor
public class Position {

	private double latitude;
	private double longitude;

	public Position setLatLon(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
		return this;
	}

	@Override
	public String toString() {
		return "(" + latitude + ", " + longitude + ")";
	}
}
