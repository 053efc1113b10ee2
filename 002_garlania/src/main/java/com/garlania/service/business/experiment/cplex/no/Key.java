/*
 * Single-value enum used as the wildcard marker in IndexArrayKey slots; IndexSet skips it.
 */
package com.garlania.service.business.experiment.cplex.no;

public enum Key {
	ANY
}
