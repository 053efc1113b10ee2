/*
 * Overrides a field with a reference to another persistable object. The reference is stored as
 * class name and id and bound back to the object in resolve, the same way Modification binds its
 * target.
 */
package com.garlania.data.scenario.modification;

import java.util.Map;

import com.garlania.data.IPersistable;

import jakarta.persistence.Entity;
import jakarta.persistence.Transient;
import lombok.NoArgsConstructor;

/**
 * Override with a link to another scenario object, stored as class name and id.
 */
@Entity(name = "LinkModification")
@NoArgsConstructor
public class LinkModification extends Modification<IPersistable> {

	/**
	 * Together with valueId, forms the key "class name#id" that resolve looks up; both are filled
	 * from the object in setValue.
	 */
	private String valueClass;

	private Long valueId;

	@Transient
	private IPersistable value;

	public LinkModification(IPersistable object, String fieldName, IPersistable value) {
		super(object, fieldName);
		setValue(value);
	}

	@Override
	public IPersistable getValue() {
		return value;
	}

	public void setValue(IPersistable value) {
		// The class name and id are taken at this moment, so the stored key holds whatever id the
		// object has when it is set.
		this.value = value;
		this.valueClass = value == null ? null : value.getClass().getName();
		this.valueId = value == null ? null : value.getId();
	}

	@Override
	public void resolve(Map<String, IPersistable> objectsByKey) {
		super.resolve(objectsByKey);
		// Only an unbound value with a stored class is looked up. A value that was set directly is
		// kept, and a key missing from the map leaves it null.
		if (value == null && valueClass != null) {
			value = objectsByKey.get(valueClass + "#" + valueId);
		}
	}
}
