package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.resource.Messages;

/**
 * The Enum FlowType
 */
public enum FlowType {
	/** Customer demand flow */
	D(Messages.FlowType_Customer_demand),
	/** Flow between two sites (not demand or supply) */
	F(Messages.FlowType_Flow),
	/** Production flow */
	P(Messages.FlowType_Production);

	private final String text;

	/**
	 * Returns the Messages text. Use name() when a stable identifier is needed.
	 */
	@Override
	public String toString() {
		return text;
	}

	FlowType(String text) {
		this.text = text;
	}
}
