/*
 * Enumerates the cost totals of a network optimization. Each constant pairs the message code of
 * its readable total with the variable name of its default cost. DefaultCost stores one of these
 * constants by name, and expressions address the total through the cost name.
 */
package com.garlania.data.no.constraint;

import com.garlania.data.resource.Messages;

/**
 * The cost totals of a network optimization; each has a default cost object a linear expression
 * can refer to by its cost name.
 */
public enum CostType {
	/**
	 * The constant names are persisted, because DefaultCost stores the type as a string, so
	 * renaming a constant orphans saved rows; cost names differ from constant names, e.g. FIXED
	 * maps to OtherCost.
	 */
	CLOSE(Messages.CostType_Total_Closing_Cost, "ClosingCost"),
	CO2(Messages.CostType_Total_CO2_Emission, "CO2Emission"),
	CUSTOMER_TARIFF(Messages.CostType_Total_Customer_Tariffs, "CustomerTariffs"),
	FIXED(Messages.CostType_Total_Other_Cost, "OtherCost"),
	IN(Messages.CostType_Total_Inbound_Cost, "InboundCost"),
	OPEN(Messages.CostType_Total_Initial_Cost, "InitialCost"),
	OUT(Messages.CostType_Total_Outbound_Cost, "OutboundCost"),
	PENALTY(Messages.CostType_Total_Penalties, "Penalties"),
	PRODUCTION(Messages.CostType_Total_Production_Cost, "ProductionCost"),
	REVENUE(Messages.CostType_Total_Revenue, "Revenue"),
	STORAGE(Messages.CostType_Total_Carrying_Cost, "CarryingCost"),
	SUPPLY(Messages.CostType_Total_Supply_Cost, "SupplyCost"),
	TARIFF(Messages.CostType_Total_Tariffs, "Tariffs"),
	TRANSPORT(Messages.CostType_Total_Transportation_Cost, "TransportationCost");

	private final String text;

	private final String costName;

	CostType(String text, String costName) {
		this.text = text;
		this.costName = costName;
	}

	/** Message code of the readable total, e.g. "Total Revenue" (the objective member's name). */
	public String getText() {
		return text;
	}

	/** Name of the default cost, usable as a variable in expressions. */
	public String getCostName() {
		return costName;
	}
}
