/*
 * Mapped superclass that gives subclasses a generated Long id, which satisfies IModelObject
 * through the Lombok getter.
 */
package com.garlania.data;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import lombok.Getter;
import lombok.Setter;

/**
 * Base of entities that have only a generated id in common.
 */
@MappedSuperclass
@Getter
@Setter
public abstract class SimpleEntity implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;
}
