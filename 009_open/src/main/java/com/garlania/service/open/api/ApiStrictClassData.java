/*
 * Describes one table row for the Open API. The outer class has public fields that are read
 * directly, since it has no getters. Its properties are ApiStrictPropertyData subclasses, which
 * Jackson tells apart by the className field. Equality and toString cover all four row fields.
 */
package com.garlania.service.open.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A table row whose property values carry their type: each property is one of the typed variants
 * below, named by its className.
 */
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class ApiStrictClassData {

	public String id;

	public String name;

	public Boolean excluded;

	public List<ApiStrictPropertyData> propertiesList;

	/**
	 * A property of the row: its key, editor and whether it can be edited; the value is in the
	 * typed subclass.
	 */
	@Data
	@NoArgsConstructor
	@SuperBuilder
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "className")
	@JsonSubTypes({@JsonSubTypes.Type(ApiStringPropertyData.class),
			@JsonSubTypes.Type(ApiBooleanPropertyData.class),
			@JsonSubTypes.Type(ApiNumberPropertyData.class),
			@JsonSubTypes.Type(ApiObjectPropertyData.class)})
	public abstract static class ApiStrictPropertyData {

		private String key;

		private String editor;

		private Boolean editable;

		// With EXISTING_PROPERTY, Jackson writes no type id of its own and reads the subclass from
		// this field. Code that builds a property must therefore set className to the name Jackson
		// uses for that subclass.
		private String className;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class ApiStringPropertyData extends ApiStrictPropertyData {

		private String value;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class ApiBooleanPropertyData extends ApiStrictPropertyData {

		private Boolean value;
	}

	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class ApiNumberPropertyData extends ApiStrictPropertyData {

		/**
		 * Any JSON number arrives here as a Double, whether it has a fraction or not.
		 */
		private Double value;
	}

	/**
	 * Any other value: an object, or a list wrapped as {"list": [...]}.
	 */
	@Data
	@NoArgsConstructor
	@SuperBuilder
	@EqualsAndHashCode(callSuper = true)
	@ToString(callSuper = true)
	public static class ApiObjectPropertyData extends ApiStrictPropertyData {

		/**
		 * Deserialized as whatever Jackson makes of the JSON, so an object arrives as a map and a
		 * wrapped list arrives as a map with a list key.
		 */
		private Object value;
	}
}
