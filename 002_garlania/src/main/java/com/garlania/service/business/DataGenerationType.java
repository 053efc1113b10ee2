/*
 * Lists the ways customers and their demand can be generated.
 */
package com.garlania.service.business;

public enum DataGenerationType {
	ONE_CUSTOMER_PER_LOCATION, ALL_CUSTOMERS_BY_POPULATION_EQUAL_DEMAND,
	EQUAL_CUSTOMERS_EQUAL_DEMAND,
}
