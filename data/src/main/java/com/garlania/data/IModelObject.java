/*
 * Gives model objects a Long identity, read through getId.
 */
package com.garlania.data;

/**
 * An object of the model that has an identity.
 */
public interface IModelObject {

	Long getId();
}
