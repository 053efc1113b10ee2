/*
 * Carrier of a job id, project id and username with getters only; the constructor takes its
 * arguments in that order.
 */
package com.garlania.service.business.notification;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
@Getter
public class StatusUpdateNotification {

	private Long jobId;
	
	private Long projectId;
	
	private String username;
}
