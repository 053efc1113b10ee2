/*
 * A sale batch stores only a unit price and derives the whole-batch price from the batch size kept
 * by ABatch, so the batch price always follows the current size.
 */
package com.garlania.data.simulation.batch;

import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A batch a source sells the product in, with its price. */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class SaleBatch extends ABatch {

	/** price of one product unit, in costUnit; 0 when unset */
	private double pricePerUnit;

	public SaleBatch(Scenario scenario) {
		super(scenario);
	}

	/** @return the price of a whole batch, in costUnit */
	public double getPricePerBatch() {
		// For example, a unit price of 2.5 with a size of 40 gives 100.
		return pricePerUnit * getSize();
	}

	/** Sets the price of a whole batch; the unit price follows. */
	public void setPricePerBatch(double pricePerBatch) {
		// Set the size first. With a size of 40, a batch price of 100 stores 2.5, while a size of
		// 0 stores 0 to avoid dividing by zero. A later size change alters the batch price, not
		// the unit price.
		this.pricePerUnit = getSize() > 0 ? pricePerBatch / getSize() : 0;
	}
}
