/*
 * Gives every accessor kind a stored identity: with joined inheritance, each subclass's table
 * shares this generated id, so a variation can refer to any accessor kind through one association.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.IModelObject;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;

import lombok.Getter;
import lombok.Setter;

/**
 * Stored base of the accessors; each kind has its own table joined on the id.
 *
 * @param <T> value type
 */
@Getter
@Setter
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class AbstractAccessor<T> implements IAccessor<T>, IModelObject {

	@Id
	@GeneratedValue
	private Long id;
}
