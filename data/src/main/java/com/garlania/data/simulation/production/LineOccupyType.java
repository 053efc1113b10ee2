/*
 * States whether a production policy ties up one line or several.
 */
package com.garlania.data.simulation.production;

/** How many production lines a production policy occupies at a time. */
public enum LineOccupyType {
	SINGLE_LINE,
	MULTI_LINE;
}
