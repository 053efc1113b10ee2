/*
 * Fixed upper bounds on counts of DCs, factories, customers, locations, products, suppliers and
 * replications for sandbox scenarios.
 */
package com.garlania.service.business.util;

public class SandboxRestrictions {
    public static final int MAX_DCS_SANDBOX = 30;
    public static final int MAX_FACTORIES_SANDBOX = 5;
    public static final int MAX_CUSTOMERS_SANDBOX = 200;
    public static final int MAX_LOCATIONS_SANDBOX = 200;
    public static final int MAX_PRODUCTS_SANDBOX = 15;
    public static final int MAX_SUPPLIERS_SANDBOX = 15;
    public static final int MAX_REPLICATIONS_SANDBOX = 10;
}
