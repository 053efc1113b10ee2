package com.garlania.data.basic.demand;

import java.io.Serializable;
import java.time.LocalDateTime;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One order of a {@link HistoricDemand}: its date and quantity in product units.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DemandEntry implements Serializable {

	private static final long serialVersionUID = 1L;

	@Parameter(name = "i18n-Date", type = EditorType.DateTimeEditor)
	private LocalDateTime date;

	@Parameter(name = "i18n-Quantity", type = EditorType.DoubleEditor, valueType = ValueType.Products)
	private double quantity;

	public DemandEntry(DemandEntry other) {
		this(other.date, other.quantity);
	}
}
