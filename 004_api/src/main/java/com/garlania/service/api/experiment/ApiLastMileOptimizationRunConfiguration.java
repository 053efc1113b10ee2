/*
 * Run configuration for last-mile optimization that also records which of its fields change the
 * orders. A static initializer collects once, at class load, the names of fields marked with
 * OrdersAffectingField plus the inherited startDate, stopDate and productUnit; productUnit alone
 * also forms the meta-affecting set. ApiRCPropertyMapping on the three list fields names the
 * entity property each maps to, for example sites to sitesExcluded.
 */
package com.garlania.service.api.experiment;

import com.garlania.data.experiment.lmo.OrdersAffectingField;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.api.ApiIdNameObject;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApiLastMileOptimizationRunConfiguration extends ApiARunConfiguration {
    @OrdersAffectingField
    public String seed;
    public Long maxCalculationTimeLimit;
    public ApiIdNameObject maxCalculationTimeLimitUnit;
    @OrdersAffectingField
    public Long maxTravelTimeLimit;
    public ApiIdNameObject maxTravelTimeLimitUnit;
    public boolean returnVehiclesToDepots;
    public ApiIdNameObject firstSolutionStrategy;
    public boolean allowReload;
    public boolean showPreviewOrders;
    public Long maxSlackTimeLimit;
    public ApiIdNameObject maxSlackTimeLimitUnit;
    @OrdersAffectingField
    public boolean relaxTimeWindows;
    public boolean minimizeAllVehiclesSpan;
    public boolean relaxGates;
    public boolean useDeepSearch;
    public int allowOrdersDropPercent;
    @OrdersAffectingField
    public double orderSplitSize;
    @ApiRCPropertyMapping(entityPropertyName = "sitesExcluded")
    @OrdersAffectingField
    public List<ApiIdNameObject> sites;
    @ApiRCPropertyMapping(entityPropertyName = "vehicleTypesExcluded")
    @OrdersAffectingField
    public List<ApiIdNameObject> vehicleTypes;
    @ApiRCPropertyMapping(entityPropertyName = "productsExcluded")
    @OrdersAffectingField
    public List<ApiIdNameObject> products;


    /**
     * Filled only by the static block; the getter returns this mutable set itself rather than a
     * copy, so callers must not modify it.
     */
    private static final Set<String> ORDER_AFFECTING_FIELD_NAMES = new HashSet<>();
    private static final Set<String> ORDER_META_AFFECTING_FIELD_NAMES;

    static {
        Class<ApiLastMileOptimizationRunConfiguration> clazz = ApiLastMileOptimizationRunConfiguration.class;
        // Adds the names of the fields annotated in this class: seed, maxTravelTimeLimit,
        // relaxTimeWindows, orderSplitSize, sites, vehicleTypes and products.
        ReflectionUtil.getFieldsWithAnnotation(clazz, OrdersAffectingField.class)
                .forEach(f -> ORDER_AFFECTING_FIELD_NAMES.add(f.getName()));
        // startDate and stopDate are declared in ApiARunConfiguration without the annotation, so
        // they are added explicitly.
        ORDER_AFFECTING_FIELD_NAMES.add(ReflectionUtil.getField("startDate", clazz).getName());
        ORDER_AFFECTING_FIELD_NAMES.add(ReflectionUtil.getField("stopDate", clazz).getName());

        // productUnit goes into both sets, so a unit change counts as affecting both the orders
        // and their meta information.
        String productUnitField = ReflectionUtil.getField("productUnit", clazz).getName();
        ORDER_AFFECTING_FIELD_NAMES.add(productUnitField);

        ORDER_META_AFFECTING_FIELD_NAMES = new HashSet<>();
        ORDER_META_AFFECTING_FIELD_NAMES.add(productUnitField);
    }

    /**
     * Names of the fields whose change affects the orders.
     */
    public static Set<String> getOrderAffectingFieldNames() {
        return ORDER_AFFECTING_FIELD_NAMES;
    }

    /**
     * Returns the set holding only productUnit's name; like the other getter, it hands out the
     * shared set itself.
     */
    public static Set<String> getOrderMetaAffectingFieldNames() {
        return ORDER_META_AFFECTING_FIELD_NAMES;
    }
}
