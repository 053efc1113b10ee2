/*
 * Supplies the stored identity of every variator and builds the full value list from size and
 * getValue, so a subclass only has to define those two.
 */
package com.garlania.data.experiment.variation;

import com.garlania.data.IModelObject;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;

import lombok.Getter;

import java.util.ArrayList;
import java.util.List;
import lombok.Setter;

/**
 * Stored base of the variators; each kind has its own table joined on the id. The concrete
 * variators extend the raw type, since callers hand them out as {@code IVariator<V>} of any V.
 *
 * @param <T> value type
 */
@Getter
@Setter
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class AbstractVariator<T> implements IVariator<T>, IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@Override
	public List<T> getValues() {
		// Fills the list by index from 0 to size() - 1, so its order is exactly the index order
		// getValue defines; a variator of size 0 gives an empty list.
		List<T> values = new ArrayList<>(size());
		for (int i = 0; i < size(); i++) {
			values.add(getValue(i));
		}
		return values;
	}
}
