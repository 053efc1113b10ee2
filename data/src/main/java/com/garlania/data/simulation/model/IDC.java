/*
 * Combines the shipping and receiving facility roles over site data, and adds per-product stock
 * queries, room reservation and a settable own fleet.
 */
package com.garlania.data.simulation.model;

import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;

/** A distribution center of the simulation model; custom site types implement it. */
public interface IDC extends ISourceSim<SiteData<?>>, IDestinationSim<SiteData<?>> {

	/** Reserves room for an incoming quantity of the product. */
	void planInventory(Product product, double quantity);

	/**
	 * Reports whether the site can currently supply the product.
	 */
	boolean isProductAvailable(Product product);

	/**
	 * Returns the quantity of the product held at the site right now.
	 */
	double getOnHandInventory(Product product);

	/** Sets the number of own vehicles of the type, e.g. on a fleet size change event. */
	void setFleetSize(VehicleType vehicleType, int size);
}
