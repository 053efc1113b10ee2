/*
 * Persists one box of the structure view: its position, its name and the facilities or groups it
 * shows. getFlatFacilities expands groups into their members for work on single facilities.
 * compositeName gives an order-independent label of the direct entries and also serves as
 * toString.
 */
package com.garlania.data.scenario.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import com.garlania.data.IModelObject;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.scenario.Scenario;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * A box of the network structure view: facilities and groups that share the same connections,
 * placed at (x, y).
 */
@Entity
@Getter
@Setter
@NoArgsConstructor
public class Node implements IModelObject {

	@Id
	@GeneratedValue
	private Long id;

	@ManyToOne
	private Scenario scenario;

	private String name;

	private int x;

	private int y;

	/** facilities and groups of the node */
	@ManyToMany(targetEntity = AFacilityData.class)
	@JoinTable(name = "NodeFacilities")
	private List<IFacilityData> facilities = new ArrayList<>();

	public void addFacility(IFacilityData facility) {
		// Uses equals to skip an entry that is already listed, so adding through this method keeps
		// each entry once.
		if (!facilities.contains(facility)) {
			facilities.add(facility);
		}
	}

	/** The facilities of the node, groups replaced by their members, without duplicates. */
	public List<IFacilityData> getFlatFacilities() {
		Set<IFacilityData> result = new LinkedHashSet<>();
		// Example: entries [A, group(B, A), null, B] give [A, B]. The group is replaced by its
		// members, null is skipped, and the set drops repeats while keeping first-seen order.
		for (IFacilityData f : facilities) {
			if (f instanceof IFacilityGroup group) {
				result.addAll(group.getFlatFacilities());
			} else if (f != null) {
				result.add(f);
			}
		}
		return new ArrayList<>(result);
	}

	/** The names of the facilities and groups, sorted and joined; identifies the node's content. */
	public String compositeName() {
		// Null entries are dropped and names are sorted with null names first, then turned into
		// text. So names "Bonn", null and "Aachen" give "null, Aachen, Bonn", whatever the list
		// order.
		return facilities.stream().filter(Objects::nonNull).map(IFacilityData::getName)
				.sorted(Comparator.nullsFirst(Comparator.naturalOrder())).map(String::valueOf)
				.collect(Collectors.joining(", "));
	}

	@Override
	public String toString() {
		return compositeName();
	}
}
