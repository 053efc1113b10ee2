/*
 * Immutable map key for one drawn line: a from location, a to location and whether the line is
 * straight. Direction matters, so A to B and B to A are different keys, as are a straight and a
 * routed line between the same two places.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.location.Location;
import com.garlania.data.resource.Messages;

/**
 * PathKey class, represents the "static" information used to store the Label of a Path.
 */
public class PathKey {
	private final Location from;
	private final Location to;
	private final boolean straight;

	public PathKey(final Location from, final Location to, final boolean straight) {
		this.from = from;
		this.to = to;
		this.straight = straight;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (from == null ? 0 : from.hashCode());
		result = prime * result + (straight ? 1231 : 1237);
		result = prime * result + (to == null ? 0 : to.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires an exact class match, so an instance of a subclass never equals a plain
		// PathKey.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final PathKey other = (PathKey) obj;
		if (from == null) {
			if (other.from != null) {
				return false;
			}
		} else if (!from.equals(other.from)) {
			return false;
		}
		if (straight != other.straight) {
			return false;
		}
		if (to == null) {
			if (other.to != null) {
				return false;
			}
		} else if (!to.equals(other.to)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return String.format(Messages.PathKey_toString, from, to, straight);
	}

	public Location getFrom() {
		return from;
	}

	public Location getTo() {
		return to;
	}

	public boolean isStraight() {
		return straight;
	}
}
