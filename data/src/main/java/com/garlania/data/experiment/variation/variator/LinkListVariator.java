/*
 * Steps through a list of scenario objects, one per index, each kept in its own wrapper that the
 * variator owns; reads unwrap them, so callers see the plain objects.
 */
package com.garlania.data.experiment.variation.variator;

import com.garlania.data.IPersistable;
import com.garlania.data.PersistableWrapper;
import com.garlania.data.experiment.variation.AbstractVariator;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.NoArgsConstructor;

import java.util.ArrayList;
import java.util.List;

/** Scenario objects, taken one at a time. */
@Entity
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class LinkListVariator extends AbstractVariator {

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	private List<PersistableWrapper<IPersistable>> values = new ArrayList<>();

	/**
	 * Stream.toList gives a new unmodifiable list, so changes must go through setValues or
	 * addValue.
	 */
	public List<IPersistable> getValues() {
		return values.stream().map(PersistableWrapper::getPersistable).toList();
	}

	public void setValues(List<? extends IPersistable> values) {
		// Clears first, so the call replaces rather than appends; a null list leaves the variator
		// empty, and the cleared wrappers are removed as orphans.
		this.values.clear();
		if (values != null) {
			values.forEach(this::addValue);
		}
	}

	public void addValue(IPersistable value) {
		values.add(new PersistableWrapper<>(value));
	}

	@Override
	public int size() {
		return values.size();
	}

	@Override
	public IPersistable getValue(int index) {
		return values.get(index).getPersistable();
	}
}
