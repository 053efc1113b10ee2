package com.garlania.data.import_export.metadata;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Identifies an import/export table: the class whose objects are the rows, optionally the custom
 * type (or owner) class whose list the table holds, and the property of that list.
 */
@Getter
@EqualsAndHashCode
@ToString
public class ImportExportTableMetadataID {

	private final Class<?> originalClass;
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
	 * @return {@code <original class>[#<custom type class>][.<property>]}
	 */
	public String getStringID() {
		StringBuilder sb = new StringBuilder(originalClass.getName());
		if (customTypeClass != null) {
			sb.append('#').append(customTypeClass.getName());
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
		return "i18n-" + id.getOriginalClass().getSimpleName()
				+ (id.getCustomTypeClass() != null ? "_" + id.getCustomTypeClass().getSimpleName() : "")
				+ (id.getPropertyName() != null ? "_" + id.getPropertyName() : "");
	}
}
