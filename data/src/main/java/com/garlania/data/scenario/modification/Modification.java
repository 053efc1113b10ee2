/*
 * Base of all field overrides. A subclass supplies the value; this class records which object and
 * field are targeted, binds that object after loading, and writes the value onto the field by
 * reflection. A loaded modification must be bound through resolve (reached via getObject and its
 * scenario) before apply can act. apply keeps the field's previous value so that revert can put it
 * back.
 */
package com.garlania.data.scenario.modification;

import java.util.Map;

import org.apache.commons.lang3.reflect.FieldUtils;

import com.garlania.data.IPersistable;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Transient;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Override, made in a child scenario, of one field of an object owned by an ancestor scenario.
 * The object is stored as class name and id and resolved against the scenario's objects.
 *
 * @param <T> type of the overriding value
 */
@Entity(name = "Modification")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "DTYPE")
@Getter
@Setter
@NoArgsConstructor
public abstract class Modification<T> {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Scenario scenario;

	/**
	 * Together with objectId, forms the persisted form of the target; setObject fills both from
	 * the object's class name and id.
	 */
	private String objectClass;

	private Long objectId;

	private String fieldName;

	@Transient
	private IPersistable object;

	/** Field value replaced by {@link #apply()}. */
	@Transient
	private Object replacedValue;

	@Transient
	private boolean applied;

	protected Modification(IPersistable object, String fieldName) {
		setObject(object);
		this.fieldName = fieldName;
	}

	public abstract T getValue();

	/** The modified object; one read from the database is first looked up in its scenario. */
	public IPersistable getObject() {
		// Only a loaded modification (stored class, no bound object) that has a scenario asks the
		// scenario to resolve; if nothing matches, null is still returned.
		if (object == null && objectClass != null && scenario != null) {
			scenario.resolveModificationObjects();
		}
		return object;
	}

	public void setObject(IPersistable object) {
		this.object = object;
		this.objectClass = object == null ? null : object.getClass().getName();
		this.objectId = object == null ? null : object.getId();
	}

	/** Key of an object as used by {@link #resolve(Map)}. */
	public static String key(IPersistable p) {
		// For example, a Product with id 42 gives its fully qualified class name followed by
		// "#42". resolve builds the same string from objectClass and objectId, so the two forms
		// must stay alike.
		return p.getClass().getName() + "#" + p.getId();
	}

	/**
	 * Binds the stored object reference (and subclasses their value references) to the objects
	 * found under {@link #key(IPersistable)} in the given map.
	 */
	public void resolve(Map<String, IPersistable> objectsByKey) {
		if (object == null && objectClass != null) {
			// An already bound object is kept; an unknown key leaves it null, and apply then does
			// nothing.
			object = objectsByKey.get(objectClass + "#" + objectId);
		}
	}

	/** Writes the value onto the object's field, remembering the replaced value. */
	public void apply() {
		if (object == null || applied) {
			return;
		}
		try {
			// Access is forced, so private fields of the object can be read and overridden.
			replacedValue = FieldUtils.readField(object, fieldName, true);
			FieldUtils.writeField(object, fieldName, getValue(), true);
			// Set only after both the read and the write succeed, so a failure leaves the
			// modification unapplied.
			applied = true;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot apply modification of " + fieldName, e);
		}
	}

	/** Restores the value replaced by {@link #apply()}. */
	public void revert() {
		if (!applied) {
			return;
		}
		try {
			FieldUtils.writeField(object, fieldName, replacedValue, true);
			applied = false;
			// Clearing the saved value lets a later apply capture the field afresh.
			replacedValue = null;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException("Cannot revert modification of " + fieldName, e);
		}
	}

	@Override
	public String toString() {
		// Uses the stored class and id, so it works before the object is resolved.
		return objectClass + "#" + objectId + "." + fieldName + "=" + getValue();
	}
}
