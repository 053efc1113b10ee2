/*
 * Projects longitude and latitude to integer pixels, scaling a unit position by the map size for
 * the zoom level.
 */
package com.garlania.service.business.presentation.gis;

/**
 * Web Mercator projection of latitude and longitude to pixel coordinates of the map at a zoom level,
 * on 256-pixel tiles: the whole world is 256 * 2^zoom pixels wide, x grows eastwards from longitude
 * -180 and y southwards from the northern edge.
 */
public final class MercatorProj {

	public static final int TILE_SIZE = 256;

	/** Latitudes beyond this have no finite Mercator y. */
	public static final double MAX_LATITUDE = 85.05112878;

	private MercatorProj() {
	}

	private static double mapSize(int zoom) {
		return TILE_SIZE * Math.pow(2, zoom);
	}

	public static int LonToX(double lon, int zoom) {
		// At zoom 0, longitude -180 gives 0 and longitude 0 gives 128.
		return (int) Math.round((lon + 180.0) / 360.0 * mapSize(zoom));
	}

	public static int LatToY(double lat, int zoom) {
		// Latitudes past the limit land on the top or bottom edge.
		double clamped = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, lat));
		double sin = Math.sin(Math.toRadians(clamped));
		// Latitude 0 gives sin 0 and log 1 = 0, so y is 0.5, the middle of the map.
		double y = 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
		return (int) Math.round(y * mapSize(zoom));
	}
}
