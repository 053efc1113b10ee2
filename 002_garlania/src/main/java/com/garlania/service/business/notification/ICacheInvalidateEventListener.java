/*
 * Callback that drops cached data belonging to one scenario id.
 */
package com.garlania.service.business.notification;

public interface ICacheInvalidateEventListener {

	public void invalidateCache(long scenarioId);
	
}
