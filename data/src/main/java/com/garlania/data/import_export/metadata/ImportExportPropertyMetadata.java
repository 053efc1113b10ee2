/*
 * Describes one column as a header, a bound property name, a getter, a setter, a value type and a
 * nullable flag. Every configuring call returns the same instance, so a chain of calls builds one
 * object. setGetter and setType only cast the instance to a narrower row type.
 */
package com.garlania.data.import_export.metadata;

import java.util.function.BiConsumer;
import java.util.function.Function;

import com.garlania.data.property.PropertyUtil;

import lombok.Getter;

/**
 * A column of an import/export table: its header (column name), the property of the row object it
 * holds, how the value is read for export (getter) and written on import (setter), and the value
 * type. Without a getter the exporter reads the property by name.
 *
 * <p>The configuring methods return the metadata itself so calls can be chained. {@link #setGetter}
 * and {@link #setType} may narrow the row type, which lets a chain started on an untyped instance
 * end up typed for the table it belongs to.
 *
 * @param <T> class of the row objects
 */
@Getter
public class ImportExportPropertyMetadata<T> {

	private final String columnName;
	private String propertyName;
	private Function<? super T, ?> getter;
	private BiConsumer<? super T, Object> setter;
	private Class<?> type;
	private boolean nullable;

	/**
	 * A column not bound to a property, e.g. the owner reference column of a list table.
	 */
	public ImportExportPropertyMetadata(String columnName) {
		this(columnName, null);
	}

	public ImportExportPropertyMetadata(String columnName, String propertyName) {
		this.columnName = columnName;
		this.propertyName = propertyName;
	}

	public ImportExportPropertyMetadata<T> setPropertyName(String propertyName) {
		this.propertyName = propertyName;
		return this;
	}

	@SuppressWarnings("unchecked")
	public <R extends T> ImportExportPropertyMetadata<R> setGetter(Function<? super R, ?> getter) {
		// The cast is unchecked; it holds because R extends T, so the getter accepts every object
		// it will be called with.
		this.getter = (Function<? super T, ?>) getter;
		return (ImportExportPropertyMetadata<R>) this;
	}

	public ImportExportPropertyMetadata<T> setSetter(BiConsumer<? super T, Object> setter) {
		this.setter = setter;
		return this;
	}

	/**
	 * Sets the setter that writes the value into the row object's property of this column.
	 */
	public ImportExportPropertyMetadata<T> setDefaultSetter() {
		// The lambda reads propertyName each time it runs, so a later setPropertyName also
		// redirects this setter.
		this.setter = (object, value) -> PropertyUtil.setPropertyValue(object, propertyName, value);
		return this;
	}

	@SuppressWarnings("unchecked")
	public <R extends T> ImportExportPropertyMetadata<R> setType(Class<?> type) {
		this.type = type;
		return (ImportExportPropertyMetadata<R>) this;
	}

	public ImportExportPropertyMetadata<T> setNullable(boolean nullable) {
		this.nullable = nullable;
		return this;
	}

	@Override
	public String toString() {
		return columnName + (propertyName != null ? " (" + propertyName + ")" : "");
	}
}
