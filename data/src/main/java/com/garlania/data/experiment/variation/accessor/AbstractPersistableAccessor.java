/*
 * Keeps the target scenario object in a PersistableWrapper owned by the accessor, together with
 * the field name, and unwraps it on every read. Subclasses decide how the named value is read and
 * written.
 */
package com.garlania.data.experiment.variation.accessor;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableWrapper;
import com.garlania.data.experiment.variation.AbstractAccessor;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToOne;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An accessor of a value of a scenario object, named by {@link #getFieldName()}.
 *
 * @param <T> value type
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
public abstract class AbstractPersistableAccessor<T> extends AbstractAccessor<T> {

	/**
	 * Lombok accessors are turned off because callers deal in the bare IPersistable while
	 * persistence stores the wrapper.
	 */
	@OneToOne(cascade = CascadeType.ALL, orphanRemoval = true)
	@Getter(AccessLevel.NONE)
	@Setter(AccessLevel.NONE)
	private PersistableWrapper<IPersistable> object;

	private String fieldName;

	protected AbstractPersistableAccessor(IPersistable object, String fieldName) {
		this.object = new PersistableWrapper<>(object);
		this.fieldName = fieldName;
	}

	@Override
	public IPersistable getObject() {
		return object == null ? null : object.getPersistable();
	}

	/**
	 * Always makes a new wrapper, so the previous one is orphaned and removed on save.
	 */
	public void setObject(IPersistable persistable) {
		this.object = new PersistableWrapper<>(persistable);
	}
}
