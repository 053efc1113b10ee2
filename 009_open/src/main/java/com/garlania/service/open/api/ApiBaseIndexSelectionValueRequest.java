/*
 * Abstract request holding one selection value for an index; when Jackson reads it, the className
 * property decides which of the four listed subclasses to build, and each subclass returns its
 * value through getValueObject.
 */
package com.garlania.service.open.api;

import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "className")
@JsonSubTypes({@JsonSubTypes.Type(ApiListIndexSelectionValueRequest.class),
		@JsonSubTypes.Type(ApiBooleanIndexSelectionValueRequest.class),
		@JsonSubTypes.Type(ApiNumberIndexSelectionValueRequest.class),
		@JsonSubTypes.Type(ApiStringIndexSelectionValueRequest.class), })
public abstract class ApiBaseIndexSelectionValueRequest extends ApiIndexSelectionRequest {

	// Jackson writes this as an ordinary property and adds no type id of its own, so it carries
	// the subtype name.
	private String className;

	public abstract Object getValueObject();
}
