/*
 * Lifecycle states an update download reports to UpdateService.
 */
package com.garlania.service.services.updates;

public enum UpdatesItemStatus 
{
	DOWNLOADING, 
	PAUSED, 
	COMPLETE, 
	CANCELLED, 
	ERROR, 
	NOT_ALLOWED_SED,
	UNKNOWN
}
