/*
 * Entity for List<DemandEntry> parameter fields, whose entries are stored as separate rows owned
 * by this parameter.
 */
package com.garlania.data.custom_type;

import java.util.List;

import com.garlania.data.basic.demand.DemandEntry;

import jakarta.persistence.CascadeType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding the dated orders of a historic demand.
 */
@Entity(name = "ParameterDemandEntries")
@Access(AccessType.FIELD)
public class ParameterDemandEntries extends ParameterEntity<List<DemandEntry>> {

	/**
	 * Saving or deleting the parameter also saves or deletes its entries, an entry dropped from
	 * the list is deleted, and the order column keeps the list order.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	public List<DemandEntry> getValue() {
		return value;
	}

	@Override
	public void setValue(List<DemandEntry> value) {
		this.value = value;
	}
}
