package com.garlania.service.business.notification;

public interface IAlxSessionChangeNotifier {

	/**
	 * Function to publish the fresh Sessions as reaction to Session changes.
	 */
	public void sendAlxUserSessionNotificationMessage();
	
	/**
	 * Identifies the user by reference; the boxed Long also admits null.
	 */
	public void sendUserDetailNotificationMessage(Long userReference);
}
