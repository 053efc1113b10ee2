/*
 * Identifies a table by original class, optional custom type class and optional list property, and
 * derives from them the registration key and the message code of the table name. Lombok equality
 * covers all three fields, so equal ids mean the same table.
 */
package com.garlania.data.import_export.metadata;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Identifies an import/export table: the original class (the row class of a table of whole
 * objects, the owner class of a list table), optionally the custom type class holding the list,
 * and the list property.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ImportExportTableMetadataID {

	@SuppressWarnings("rawtypes")
	private final Class originalClass;
	private final Class<?> customTypeClass;
	private final String propertyName;

	public ImportExportTableMetadataID(Class<?> originalClass) {
		this(originalClass, null, null);
	}

	public ImportExportTableMetadataID(Class<?> originalClass, String propertyName) {
		this(originalClass, null, propertyName);
	}

	public ImportExportTableMetadataID(Class<?> originalClass, Class<?> customTypeClass, String propertyName) {
		this.originalClass = originalClass;
		this.customTypeClass = customTypeClass;
		this.propertyName = propertyName;
	}

	/**
	 * The key under which the table metadata is registered, built from simple names:
	 * {@code <Original>[.<CustomType>][.<property>]}, e.g. "Product", "DCData.vehicleTypes" or
	 * "CustomerData.CustomType.items".
	 */
	public String getStringID() {
		// Only simple names are used, so same-named classes from different packages give the same
		// key.
		StringBuilder sb = new StringBuilder(originalClass.getSimpleName());
		if (customTypeClass != null) {
			sb.append('.').append(customTypeClass.getSimpleName());
		}
		if (propertyName != null) {
			sb.append('.').append(propertyName);
		}
		return sb.toString();
	}

	/**
	 * @return the message code of the name of the table holding a list of a custom type:
	 *         {@code i18n-<Original>_<CustomType>_<property>}
	 */
	public static String generateTableNameForCustomTypeList(ImportExportTableMetadataID id) {
		// Example: (DCData, no custom type, "vehicleTypes") gives "i18n-DCData_vehicleTypes";
		// absent parts leave out their underscore too.
		return "i18n-" + id.getOriginalClass().getSimpleName()
				+ (id.getCustomTypeClass() != null ? "_" + id.getCustomTypeClass().getSimpleName() : "")
				+ (id.getPropertyName() != null ? "_" + id.getPropertyName() : "");
	}
}
