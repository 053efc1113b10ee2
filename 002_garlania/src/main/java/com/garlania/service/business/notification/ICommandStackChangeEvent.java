/*
 * Callback that receives the username carried by a command-stack change event.
 */
package com.garlania.service.business.notification;

public interface ICommandStackChangeEvent {

	public void handleEvent(String username);
	
}
