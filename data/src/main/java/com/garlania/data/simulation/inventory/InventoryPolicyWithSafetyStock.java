/*
 * Abstract base that adds a safety stock parameter. Each subclass adds its own levels and computes
 * its expected average stock from them together with this value.
 */
package com.garlania.data.simulation.inventory;

import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;

import lombok.Getter;
import lombok.Setter;

/** A policy that keeps a safety stock on top of its regular levels. */
@Getter
@Setter
public abstract class InventoryPolicyWithSafetyStock extends AInventoryPolicyType {

	/**
	 * Private, so subclasses reach it only through the Lombok getter and setter.
	 */
	@Parameter(name = "Safety stock", type = EditorType.DoubleEditor)
	private double safetyStock;

	/**
	 * @return the stock expected on average: the safety stock plus the policy's regular part
	 */
	public abstract double getExpectedInventoryAmount();
}
