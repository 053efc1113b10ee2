/*
 * Holds both versions, download link and error text of an update check.
 */
package com.garlania.service.services.util;

public class ProductUpdate
{
	String currentVersion;
	String newVersion;
	String downloadLink;
	String errorMessage;
}
