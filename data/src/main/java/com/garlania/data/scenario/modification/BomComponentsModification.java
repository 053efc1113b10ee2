/*
 * Holds a Map override, which is stored serialized as a whole in one large-object column.
 */
package com.garlania.data.scenario.modification;

import java.util.Map;
import java.util.HashMap;

import com.garlania.data.IPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.Lob;
import lombok.NoArgsConstructor;

/**
 * Override with a Map value; a copy of the value is stored serialized.
 */
@Entity(name = "BomComponentsModification")
@NoArgsConstructor
@SuppressWarnings({ "rawtypes", "unchecked" })
public class BomComponentsModification extends Modification<Map> {

	@Lob
	private HashMap value;

	public BomComponentsModification(IPersistable object, String fieldName, Map value) {
		super(object, fieldName);
		setValue(value);
	}

	@Override
	public Map getValue() {
		return value;
	}

	public void setValue(Map value) {
		// Copying into a HashMap gives the field a serializable type and detaches it from later
		// changes to the caller's map. The copy is shallow, and getValue returns this stored map
		// itself.
		this.value = value == null ? null : new HashMap(value);
	}
}
