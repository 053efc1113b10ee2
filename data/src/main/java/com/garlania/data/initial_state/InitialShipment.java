/*
 * Stores, as a JPA entity, a shipment under way within an initial state: vehicle type, shipment
 * status and an ordered list of embedded product, quantity and date entries for the orders it
 * carries. The entries are checked by the INITIAL_SHIPMENT_ORDERS_VALIDATION rule.
 */
package com.garlania.data.initial_state;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.ShipmentStatus;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OrderColumn;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A shipment under way in an initial state, with the orders it carries.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InitialShipment extends AInitialObject {

	@ManyToOne
	private VehicleType vehicleType;

	@Enumerated(EnumType.STRING)
	private ShipmentStatus status;

	/**
	 * The entries live in a separate collection table; OrderColumn keeps their list order across
	 * saving and loading.
	 */
	@ElementCollection
	@OrderColumn
	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_SHIPMENT_ORDERS_VALIDATION)
	private List<ProductQuantityDate> products = new ArrayList<>();

	public InitialShipment(Scenario scenario) {
		super(scenario);
	}

	/** Adds an order of the product created at dateTime. */
	public void addProduct(Product product, double quantity, LocalDateTime dateTime) {
		// Appends at the end, so entries keep the order in which they were added.
		products.add(new ProductQuantityDate(product, quantity, dateTime));
	}
}
