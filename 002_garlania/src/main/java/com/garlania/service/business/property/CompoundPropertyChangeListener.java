/*
 * Callback that receives a grouped change event; checkEvent accepts every event unless overridden.
 */
package com.garlania.service.business.property;

@FunctionalInterface
public interface CompoundPropertyChangeListener {

	void propertyChange(CompoundPropertyChangeEvent evt);

	default boolean checkEvent(CompoundPropertyChangeEvent evt) {
		return true;
	}
}
