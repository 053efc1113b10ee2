/*
 * Callback asked to supply map paths for the given rcId.
 */
package com.garlania.service.business.notification;

public interface IMapPathsRequestEventListener {

	public void requestMapPaths(long rcId);
}
