/*
 * Shared string constants for entity attribute names and JSON keys, used to build criteria paths
 * and sort orders, such as the id tie-breaker and the nested name path in the sort specification.
 */
package com.garlania.service.business.specification;

/**
 * Well known property names.
 */
public class WellKnownPropertyNames {
    /**
     * Used as the nested path segment when an entity-typed property is sorted by its name.
     */
    public static final String NAME = "name";
    public static final String ASSIGNED_NAME = "assignedName";
    public static final String GROUP = "group";
    public static final String ID = "id";
    public static final String CLS_NAME = "clsName";
    public static final String RANGE = "range";
    /**
     * Used as the JSON key read from occurrence values when they are sorted.
     */
    public static final String TYPE = "type";
    public static final String RHS_TYPE = "rhsType";
    public static final String LIMIT_SITE = "limitSite";
    public static final String CONSTRAINT_TYPE = "constraintType";
    public static final String RHS = "rhs";
    public static final String LHS = "lhs";
    public static final String SCENARIO = "scenario";

    /**
     * Private constructor to prevent creation.
     */
    private WellKnownPropertyNames() {
    }
}
