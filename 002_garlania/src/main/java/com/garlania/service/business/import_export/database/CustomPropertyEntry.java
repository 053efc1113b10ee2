/*
 * An immutable record of one custom-type value found during export: the owning object's ID, the
 * property, its value and the table name. getPropertyName derives its result from the property's
 * id rather than storing it separately.
 */
package com.garlania.service.business.import_export.database;

import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.Property;

public class CustomPropertyEntry {

	private final String objectID;
	private final Property property;
	private final IValue propertyValue;
	private final String tableName;

	public CustomPropertyEntry(String objectID, Property property, IValue propertyValue, String tableName) {
		this.objectID = objectID;
		this.property = property;
		this.propertyValue = propertyValue;
		this.tableName = tableName;
	}

	public String getObjectID() {
		return objectID;
	}

	public Property getProperty() {
		return property;
	}

	/**
	 * Throws NullPointerException if the entry was built with a null property.
	 */
	public String getPropertyName() {
		return property.getId();
	}

	public IValue getPropertyValue() {
		return propertyValue;
	}

	public String getTableName() {
		return tableName;
	}

	@Override
	public String toString() {
		return "CustomPropertyEntry [objectID=" + objectID + ", property=" + property + ", propertyValue="
				+ propertyValue + ", tableName=" + tableName + "]";
	}

}
