/*
 * Holds a List override, which is stored serialized as a whole in one large-object column.
 */
package com.garlania.data.scenario.modification;

import java.util.List;
import java.util.ArrayList;

import com.garlania.data.IPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import lombok.NoArgsConstructor;

/**
 * Override with a List value; a copy of the value is stored serialized.
 */
@Entity(name = "DemandEntriesModification")
@NoArgsConstructor
@SuppressWarnings({ "rawtypes", "unchecked" })
public class DemandEntriesModification extends Modification<List> {

	@Lob
	private ArrayList value;

	public DemandEntriesModification(IPersistable object, String fieldName, List value) {
		super(object, fieldName);
		setValue(value);
	}

	@Override
	public List getValue() {
		return value;
	}

	public void setValue(List value) {
		// Copying into an ArrayList gives the field a serializable type and detaches it from later
		// changes to the caller's list. The copy is shallow, and getValue returns this stored list
		// itself.
		this.value = value == null ? null : new ArrayList(value);
	}
}
