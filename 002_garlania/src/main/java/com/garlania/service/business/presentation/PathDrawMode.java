/*
 * Six drawing modes for paths and connections, straight or by road.
 */
package com.garlania.service.business.presentation;

public enum PathDrawMode {
	PATH_STRAIGHT,
	PATH_ROAD,
	CONNECTION_STRAIGHT,
	CONNECTION_ROAD,
	SOURCING,
	BEST
}
