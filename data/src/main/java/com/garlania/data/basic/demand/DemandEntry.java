/*
 * Persistent date-and-quantity pair that users edit through its Parameter annotations. The copy
 * constructor creates a new, unsaved row.
 */
package com.garlania.data.basic.demand;

import java.io.Serializable;
import java.time.LocalDateTime;

import com.garlania.data.IModelObject;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * One order of a {@link HistoricDemand}: its date and quantity in product units. Stored as a row
 * of its own, like the entries of the other list parameters, so that tables of entries are
 * ordered by id (e.g. in an export).
 */
@Entity
@Data
@NoArgsConstructor
public class DemandEntry implements IModelObject, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Excluded from equals, hashCode and toString, so two entries with the same date and quantity
	 * are equal whether or not either has been saved.
	 */
	@Id
	@GeneratedValue
	@EqualsAndHashCode.Exclude
	@ToString.Exclude
	private Long id;

	@Parameter(name = "i18n-Date", type = EditorType.DateTimeEditor)
	private LocalDateTime date;

	@Parameter(name = "i18n-Quantity", type = EditorType.DoubleEditor, valueType = ValueType.Products)
	private double quantity;

	public DemandEntry(LocalDateTime date, double quantity) {
		this.date = date;
		this.quantity = quantity;
	}

	/**
	 * Copies only the date and quantity; the copy's id stays null until it is persisted.
	 */
	public DemandEntry(DemandEntry other) {
		this(other.date, other.quantity);
	}
}
