// Stand-in for the outside compiled simulation model: the stock of one product at a facility.
package alx_lib_new;

import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.inventory.InventoryPolicy;
import com.garlania.data.simulation.model.IFacility;

import lombok.Getter;
import lombok.Setter;

/**
 * Stock of one product at a facility, managed by an inventory policy (none between periods that have
 * one). Reserved stock is promised to orders and no longer available; ordered stock is on its way in.
 */
@Getter
public class Inventory {

	private final IFacility<?> facility;
	private final Product product;
	@Setter
	private InventoryPolicy policy;
	/** Quantity on hand, in product items. */
	private double stock;
	/** Part of the stock promised to orders. */
	private double reserved;
	/** Quantity ordered and not yet received. */
	private double ordered;

	public Inventory(IFacility<?> facility, Product product, InventoryPolicy policy, double stock) {
		this.facility = facility;
		this.product = product;
		this.policy = policy;
		this.stock = stock;
	}

	/** Sets the quantity on hand. */
	public void updateStock(double stock) {
		this.stock = stock;
	}

	/** Stock on hand that is not promised to orders. */
	public double getAvailable() {
		return stock - reserved;
	}

	/** Promises the quantity to an order if that much is available. */
	public boolean reserve(double quantity) {
		if (quantity > getAvailable() + 1e-9) {
			return false;
		}
		reserved += quantity;
		return true;
	}

	/** Takes a reserved quantity out of stock, as it is shipped. */
	public void release(double quantity) {
		reserved = Math.max(0, reserved - quantity);
		stock -= quantity;
	}

	/** Notes a quantity ordered for this stock. */
	public void plan(double quantity) {
		ordered += quantity;
	}

	/** Adds a received quantity to stock; it no longer counts as ordered. */
	public void receive(double quantity) {
		stock += quantity;
		ordered = Math.max(0, ordered - quantity);
	}
}
