// Stand-in for the outside compiled simulation model: an order agent.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.demand.BackorderBehavior;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.simulation.batch.SaleBatch;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IOrder;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.model.OrderStatus;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * An order of a quantity of one product from a shipper to a destination. It lives inside the facility
 * holding it.
 */
@Getter
@Setter
public class Order extends Agent implements IOrder {

	private IDestinationSim<?> destination;
	private ISourceSim<?> shipper;
	private Product product;
	private double quantity;
	private OrderStatus status;
	private double creationTime;
	/** Model time the order should be delivered by; NaN while there is none. */
	private double dueTime = Double.NaN;
	private double pricePerUnit;
	private MeasurementUnit priceUnit;
	private BackorderBehavior backorderBehavior;
	private SaleBatch batch;
	private IOrder parentOrder;
	private final List<IOrder> suborders = new ArrayList<>();
	/** Set once the order had to wait for inventory. */
	private boolean waited;
	/** Id shown in the statistics tables. */
	private String id;

	@Override
	public void setCreationDate(double time) {
		this.creationTime = time;
	}

	@Override
	public boolean wasWaiting() {
		return waited;
	}

	@Override
	public boolean isSuborder() {
		return parentOrder != null;
	}

	/** Notes that the order had to wait for inventory. */
	public void markWaiting() {
		this.waited = true;
	}

	@Override
	public String toString() {
		return (id != null ? id : "Order") + " (" + quantity + " of " + (product == null ? "-" : product.getName()) + ")";
	}
}
