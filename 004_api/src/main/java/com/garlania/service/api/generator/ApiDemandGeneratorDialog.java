/*
 * Serves both directions of the demand generator with one object. The option lists carry
 * ApiIdNameObject entries the client picks from, and the selected ids, population type, quantity
 * and period come back in the same shape. Fields are public and also have Lombok accessors, a
 * builder and value equality, so either access style works.
 */
package com.garlania.service.api.generator;

import com.garlania.service.api.ApiIdNameObject;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * Demand generator dialog: the options are sent to the client, the selections come back with the
 * generation request.
 */
@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class ApiDemandGeneratorDialog {

    /**
     * Scenario the dialog belongs to; boxed, so null until set.
     */
    public Long scenarioId;

    /**
     * Selectable customers and customer groups
     */
    public List<ApiIdNameObject> customers;

    /**
     * Selectable products and product groups
     */
    public List<ApiIdNameObject> products;

    /**
     * Selectable time periods and period groups
     */
    public List<ApiIdNameObject> timePeriods;

    /**
     * Selectable demand types
     */
    public List<ApiIdNameObject> demandTypes;

    /**
     * Selectable population types (see {@link ApiDemandPopulationType})
     */
    public List<ApiIdNameObject> populationTypes;

    /**
     * Ids of the selected customers; null selects all customers
     */
    public List<String> selectedCustomersIds;

    /**
     * Ids of the selected products; null selects all products
     */
    public List<String> selectedProductsIds;

    /**
     * Ids of the selected time periods; null selects all periods
     */
    public List<String> selectedTimePeriodIds;

    /**
     * Id of the selected demand type
     */
    public String selectedDemandTypeId;

    /**
     * How quantity is applied; no default is set here, so it stays null unless the client or
     * builder sets it.
     */
    public ApiDemandPopulationType populationType;

    /**
     * Quantity as a distribution expression
     */
    public String quantity;

    /**
     * Period between orders as a distribution expression; optional
     */
    public String period;
}
