/*
 * Maps one stored custom table row: the owning table, the cells in a jsonb column through the row
 * converter, its period, and the product columns kept outside the JSON. The constructor fills
 * every field but the id, which the persistence provider generates.
 */
package com.garlania.data.statistics;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One stored row of a custom table. The cells are a jsonb document; period, product and the
 * product unit factor let queries filter and convert without reading the cells.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class CustomTableDataRowEntity {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private CustomTableData table;

	@Convert(converter = CustomTableDataRowConverter.class)
	@Column(columnDefinition = "jsonb")
	private CustomTableDataRow data;

	/**
	 * Persisting a row cascades to a new period, so periods built along with the rows need not be
	 * saved first.
	 */
	@ManyToOne(cascade = CascadeType.PERSIST)
	private CustomTableDataRowEntityTimePeriod timePeriod;

	/** Id of the product the row is about, if any. */
	private Long productId;

	/** Factor converting the row's product quantities to the product unit of the statistics. */
	private Double productUnitConversionFactor;

	/**
	 * Note the argument order: the factor comes before the product id, unlike the field order.
	 */
	public CustomTableDataRowEntity(CustomTableData table, CustomTableDataRow data,
			CustomTableDataRowEntityTimePeriod timePeriod, Double productUnitConversionFactor, Long productId) {
		this.table = table;
		this.data = data;
		this.timePeriod = timePeriod;
		this.productUnitConversionFactor = productUnitConversionFactor;
		this.productId = productId;
	}
}
