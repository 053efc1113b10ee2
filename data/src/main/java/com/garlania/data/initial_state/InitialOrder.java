/*
 * Stores, as a JPA entity, an initial order of a product and quantity with its order status and
 * creation date, and adds these to the shared source, destination and dateTime fields.
 */
package com.garlania.data.initial_state;

import java.time.LocalDateTime;

import com.garlania.data.basic.product.Product;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.model.OrderStatus;
import com.garlania.data.validation.ValidationField;
import com.garlania.data.validation.ValidationFieldRuleEnum;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * An order not yet shipped in an initial state: the product and quantity ordered, when it was
 * created and how far it got.
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class InitialOrder extends AInitialObject {

	@ManyToOne
	private Product product;

	private double quantity;

	@Enumerated(EnumType.STRING)
	private OrderStatus status;

	/**
	 * Separate from dateTime: this is when the order was created, dateTime is where its current
	 * stage starts or ends.
	 */
	@ValidationField(rule = ValidationFieldRuleEnum.INITIAL_ORDER_CREATION_DATE_ERROR)
	private LocalDateTime orderCreationDate;

	public InitialOrder(Scenario scenario) {
		super(scenario);
	}
}
