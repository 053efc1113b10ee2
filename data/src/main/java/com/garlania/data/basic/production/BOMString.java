/*
 * Embeddable BOM line pairing a product with its quantity per batch, exported under the column
 * names Product and Quantity.
 */
package com.garlania.data.basic.production;

import java.io.Serializable;

import com.garlania.data.basic.product.Product;
import com.garlania.data.import_export.ExportAnnotation;

import jakarta.persistence.Embeddable;
import jakarta.persistence.ManyToOne;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One line of a {@link BOM}: a product and its quantity per BOM batch.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class BOMString implements Serializable {

	private static final long serialVersionUID = 1L;

	@ManyToOne
	@ExportAnnotation(exportName = "Product")
	private Product product;

	@ExportAnnotation(exportName = "Quantity")
	private double quantity;

	@Override
	public String toString() {
		// E.g. product Steel with 2.5 gives "Steel x 2.5"; without a product the name part is
		// empty and the result is " x 2.5".
		return (product == null ? "" : product.getName()) + " x " + quantity;
	}
}
