/*
 * String constants naming the two product editions.
 */
package com.garlania.service.services.util;

public class ALXEdition {

	public static final String PROFESSIONAL = "PROFESSIONAL";
	public static final String PERSONAL_LEARNING = "PERSONAL_LEARNING";
	
}
