/*
 * The three kinds of facility the generator can create, chosen through the dialog's type field.
 */
package com.garlania.service.api.generator;

/**
 * Kind of facilities the facility generator creates.
 */
public enum ApiFacilityGeneratorType {
    CUSTOMERS,
    DCS,
    FACTORIES
}
