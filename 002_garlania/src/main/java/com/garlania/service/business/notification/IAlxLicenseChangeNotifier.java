package com.garlania.service.business.notification;

/**
 * Behaviour depends on whether the running instance is the server or a ServiceAdminInstance;
 * callers use the same methods in both roles.
 */
public interface IAlxLicenseChangeNotifier {

	/**
	 * In case that this instance is ServiceAdminInstance, send the notification message back to server instance as a generic notification
	 * In case that this instance is server instance, it is supposed to forward the message onto all admin users 
	 * @param notificationMessage
	 */
	public void sendLicenseNotificationMessage(String notificationMessage);

	/**
	 * Function to force forwarding of the license topic message onto all server admin instance connections.
	 * This is required in case that the server admin instance pings the server instance to ask to send the message.
	 * Otherwise, the server instance would not be notified of the new client enabled.
	 */
	public void sendLicenseNotificationMessageToServerAdmin();
}
