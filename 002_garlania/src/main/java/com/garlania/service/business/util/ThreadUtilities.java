/*
 * True only when the current thread is a CancelableThread reporting itself canceled.
 */
package com.garlania.service.business.util;

public class ThreadUtilities {

	public static boolean isCanceled(){
		Thread current = Thread
				.currentThread();

		return (current instanceof CancelableThread) ? ((CancelableThread)current)
				.isCanceled() : false;
	}
}
