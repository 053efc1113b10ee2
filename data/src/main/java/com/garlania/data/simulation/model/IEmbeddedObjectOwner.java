package com.garlania.data.simulation.model;

/**
 * An agent holding embedded objects (demand, order source, shipment generator, inventories). Not
 * generic, so that the typed lookup also works through a raw facility type.
 */
public interface IEmbeddedObjectOwner {

	/**
	 * @return the default embedded object of the given class, or null
	 */
	<O> O getDefaultObject(Class<O> cls);
}
