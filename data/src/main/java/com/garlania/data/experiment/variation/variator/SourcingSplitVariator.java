/*
 * Treats each entry's share range as one digit of a mixed-radix number, so a single index picks
 * one share per entry and reaches every combination.
 */
package com.garlania.data.experiment.variation.variator;

import com.garlania.data.experiment.variation.AbstractVariator;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.JoinTable;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OrderColumn;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Shares of the sources of a split sourcing rule: every combination of the entries' shares. A
 * value is the list of (source, share) entries to set on the rule.
 */
@Getter
@Setter
@Entity
@NoArgsConstructor
@SuppressWarnings("rawtypes")
public class SourcingSplitVariator extends AbstractVariator {

	@OneToMany(cascade = CascadeType.ALL, orphanRemoval = true)
	@JoinTable(name = "SourcingSplitVariator_SourcingSplitVariatorEntry")
	@OrderColumn
	private List<SourcingSplitVariatorEntry> entries = new ArrayList<>();

	public void setEntries(List<SourcingSplitVariatorEntry> entries) {
		// Null becomes an empty list; any other list is kept as given, not copied.
		this.entries = entries == null ? new ArrayList<>() : entries;
	}

	@Override
	public int size() {
		// Starts at 1, so no entries give one empty value; entries of 3 and 2 shares give 6.
		int size = 1;
		for (SourcingSplitVariatorEntry entry : entries) {
			size *= entry.size();
		}
		return size;
	}

	/** The first entry changes fastest. */
	@Override
	public List<SiteNumberEntry> getValue(int index) {
		List<SiteNumberEntry> value = new ArrayList<>(entries.size());
		int rest = index;
		for (SourcingSplitVariatorEntry entry : entries) {
			int n = entry.size();
			// With sizes 3 and 2, index 4 gives 4 % 3 = 1 for the first entry, then rest 4 / 3 = 1
			// gives 1 % 2 = 1 for the second.
			value.add(new SiteNumberEntry(entry.getSource(), entry.getValue(rest % n)));
			rest /= n;
		}
		return value;
	}
}
