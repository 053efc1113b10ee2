/*
 * Holds the two choices a demand generation request can carry in its populationType field.
 */
package com.garlania.service.api.generator;

/**
 * How the generated demand quantity is applied: per customer as given, or per citizen of the city
 * nearest to the customer.
 */
public enum ApiDemandPopulationType {
    PER_CITIZEN,
    PER_CUSTOMER
}
