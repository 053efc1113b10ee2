/*
 * ParameterEntity.create copies these constants into valueType; String is the annotation default.
 */
package com.garlania.data.custom_type;

/**
 * Kind of value a {@link Parameter} field holds.
 */
public enum ValueType {
	String,
	Number,
	Money,
	Time,
	Products,
	CustomTable,
	CustomType,
	Link,
	MultiLink,
	SiteNumberList,
	ObjectiveMemberBased;
}
