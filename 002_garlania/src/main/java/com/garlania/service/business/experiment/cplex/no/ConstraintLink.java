package com.garlania.service.business.experiment.cplex.no;

import com.garlania.data.IPersistable;

/**
 * The Class ConstraintLink links a Constraint or a variable with its type and
 * underlying data
 */
public class ConstraintLink {

	/** The type. */
	private CLType type;

	/** The weight */
	private double weight;

	/** optional data */
	private IPersistable data;

	/** The change value. */
	private double changeValue;

	/**
	 * Instantiates a new constraint link.
	 *
	 * @param type
	 *            new cl type
	 * @param data
	 *            new io persistable
	 * @param weight
	 *            new double
	 */
	public ConstraintLink(CLType type, IPersistable data, double weight) {
		// Data is stored as given and may be absent. changeValue stays 0 until setChangeValue is
		// called.
		super();
		this.type = type;
		this.data = data;
		this.weight = weight;
	}

	/**
	 * Instantiates a new constraint link.
	 *
	 * @param type
	 *            new cl type
	 * @param data
	 *            new io persistable
	 */
	public ConstraintLink(CLType type, IPersistable data) {
		// Weight defaults to 1. Use the three-argument constructor or setWeight for another
		// weight, as CustomerVars does with 0.5.
		this(type, data, 1);
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public CLType getType() {
		return type;
	}

	/**
	 * Sets the type.
	 *
	 * @param type
	 *            the new type
	 */
	public void setType(CLType type) {
		this.type = type;
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public IPersistable getData() {
		return data;
	}

	/**
	 * Sets the data.
	 *
	 * @param data
	 *            the new data
	 */
	public void setData(IPersistable data) {
		this.data = data;
	}

	/**
	 * Gets the change value.
	 *
	 * @return the change value
	 */
	public double getChangeValue() {
		return changeValue;
	}

	/**
	 * Sets the change value.
	 *
	 * @param changeValue
	 *            the new change value
	 */
	public void setChangeValue(double changeValue) {
		this.changeValue = changeValue;
	}

	/**
	 * Gets the weight.
	 *
	 * @return the weight
	 */
	public double getWeight() {
		return weight;
	}

	/**
	 * Sets the weight.
	 *
	 * @param weight
	 *            the new weight
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}

}
