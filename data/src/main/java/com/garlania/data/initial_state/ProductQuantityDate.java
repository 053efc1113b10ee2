/*
 * Stores one order carried by a shipment, embedded in the InitialShipment collection table rather
 * than as an entity of its own.
 */
package com.garlania.data.initial_state;

import java.io.Serializable;
import java.time.LocalDateTime;

import com.garlania.data.basic.product.Product;

import jakarta.persistence.Embeddable;
import jakarta.persistence.ManyToOne;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * One order carried by an {@link InitialShipment}: product, quantity and order creation date.
 */
@Embeddable
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class ProductQuantityDate implements Serializable {

	/**
	 * Fixes the serialized form, as Serializable asks for.
	 */
	private static final long serialVersionUID = 1L;

	@ManyToOne
	private Product product;

	private double quantity;

	private LocalDateTime dateTime;

	@Override
	public String toString() {
		// Text is name, quantity and date separated by spaces; a missing product gives a leading
		// blank and a missing date prints "null".
		return (product == null ? "" : product.getName()) + " " + quantity + " " + dateTime;
	}
}
