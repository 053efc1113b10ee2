/*
 * Persists a reference to a scenario object of any entity class through EclipseLink's variable
 * one-to-one mapping, so one wrapper table can point into many tables. The field is typed
 * IPersistable for the mapping, and the generic accessors cast it to T.
 */
package com.garlania.data;

import jakarta.persistence.DiscriminatorColumn;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import org.eclipse.persistence.annotations.VariableOneToOne;

/**
 * Reference to a scenario object of any class. The column PERSISTABLE_TYPE holds the class of
 * the object, the foreign key its id.
 */
@Entity
@NoArgsConstructor
public class PersistableWrapper<T extends IPersistable> {

	@Id
	@GeneratedValue
	@Getter
	@Setter
	private Long id;

	/**
	 * Eager fetch loads the referenced object together with the wrapper.
	 */
	@VariableOneToOne(targetInterface = IPersistable.class, fetch = FetchType.EAGER,
			discriminatorColumn = @DiscriminatorColumn(name = "PERSISTABLE_TYPE"))
	private IPersistable persistable;

	public PersistableWrapper(T persistable) {
		this.persistable = persistable;
	}

	@SuppressWarnings("unchecked")
	public T getPersistable() {
		// The cast is not checked at runtime; a ClassCastException, if one occurs, appears only
		// where the caller uses the value as T.
		return (T) persistable;
	}

	public void setPersistable(T persistable) {
		this.persistable = persistable;
	}
}
