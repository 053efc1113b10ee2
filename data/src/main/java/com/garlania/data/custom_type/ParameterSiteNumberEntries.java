/*
 * Chosen for List<SiteNumberEntry> fields; the entries are saved as separate rows belonging to
 * this parameter.
 */
package com.garlania.data.custom_type;

import java.util.List;

import com.garlania.data.simulation.sourcing.SiteNumberEntry;
import jakarta.persistence.CascadeType;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import jakarta.persistence.Access;
import jakarta.persistence.AccessType;
import jakarta.persistence.Entity;

/**
 * Parameter holding a table of sites with numbers.
 */
@Entity(name = "ParameterSiteNumberEntries")
@Access(AccessType.FIELD)
public class ParameterSiteNumberEntries extends ParameterEntity<List<SiteNumberEntry>> {

	/**
	 * All operations cascade, an entry removed from the list is deleted, and the order column
	 * keeps the entries in list order across loads.
	 */
	@Override
	@Access(AccessType.PROPERTY)
	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@OrderColumn
	public List<SiteNumberEntry> getValue() {
		return value;
	}

	@Override
	public void setValue(List<SiteNumberEntry> value) {
		this.value = value;
	}
}
