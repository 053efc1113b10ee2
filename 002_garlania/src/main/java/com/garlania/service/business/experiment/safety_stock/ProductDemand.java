/*
 * Mutable node whose fields stay package-visible for the code that resolves the tree.
 */
package com.garlania.service.business.experiment.safety_stock;

import com.garlania.data.basic.product.AProduct;

import java.util.HashMap;
import java.util.Map;

/**
 * A node of the BOM demand tree: the demand of a product and the end products it is a component
 * of. A node is complex (type is true) while links to end products whose demand is not known yet
 * remain; each link holds the quantity of this product per unit of the end product.
 */
public class ProductDemand {
	final AProduct p;
	boolean type;
	double simpleValue;
	Map<ProductDemand, Double> complexValue;

	public ProductDemand(AProduct p) {
		this.p = p;
	}

	/**
	 * Adds a known demand to the node.
	 */
	public void setVal(double value) {
		// Adds rather than sets, so repeated calls sum: setVal(4) then setVal(6) leaves 10.
		simpleValue += value;
	}

	/**
	 * Links the node to an end product: its demand grows by ratio times the end product's demand.
	 */
	public void addVal(ProductDemand endProduct, double ratio) {
		// The link map is made only on the first link; a node that is never linked keeps it null.
		if (complexValue == null) {
			complexValue = new HashMap<>();
		}
		// Linking the same end product twice sums the ratios, so 2 then 3 gives 5.
		complexValue.merge(endProduct, ratio, Double::sum);
		type = true;
	}

	@Override
	public String toString() {
		return (p == null ? "" : p.getName()) + ": " + simpleValue;
	}
}
