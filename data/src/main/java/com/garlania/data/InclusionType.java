/*
 * Enumerates the inclusion choices; adding new constants at the end keeps the stored ordinals of
 * existing ones.
 */
package com.garlania.data;

/**
 * How an object takes part in experiments. Stored by ordinal: Include is 0.
 */
public enum InclusionType {
	Include,
	Exclude,
	Consider
}
