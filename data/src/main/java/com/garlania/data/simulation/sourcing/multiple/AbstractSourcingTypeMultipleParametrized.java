/*
 * Base of sourcing types that hold one number per source as SiteNumberEntry rows.
 * hasSourceReference returns true, which under the ISourcingType contract means the parameters
 * must follow changes of the source list through sourcesUpdated; getNumber then reads a source's
 * number at run time.
 */
package com.garlania.data.simulation.sourcing.multiple;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.custom_type.EditorType;
import com.garlania.data.custom_type.Parameter;
import com.garlania.data.custom_type.ValueType;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.sourcing.ASourcingType;
import com.garlania.data.simulation.sourcing.ISourcingType;
import com.garlania.data.simulation.sourcing.SiteNumberEntry;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Multiple sourcing whose parameter is a number per source ({@link SiteNumberEntry}); the entries
 * follow the source list of the sourcing data.
 */
@Getter
@Setter
public abstract class AbstractSourcingTypeMultipleParametrized extends ASourcingType {

	@Parameter(name = "Sources", type = EditorType.SiteNumberTable, valueType = ValueType.SiteNumberList)
	private List<SiteNumberEntry> entries = new ArrayList<>();

	@Override
	public boolean hasSourceReference() {
		return true;
	}

	/** @return the number of the source's entry, 0 without an entry */
	public double getNumber(ISourceSim<?> source) {
		// Matches the entry's site to the source's data by identity; the first matching entry
		// wins, and a source without an entry gets 0.
		return entries.stream().filter(e -> e.getSite() == source.getData()).mapToDouble(SiteNumberEntry::getRatio)
				.findFirst().orElse(0);
	}

	/**
	 * A new policy of the same class with one entry per source: a source keeps its number, a new
	 * one gets defaultValue.
	 */
	@Override
	public ISourcingType sourcesUpdated(Collection<? extends ISourceData> sources, double defaultValue) {
		AbstractSourcingTypeMultipleParametrized result;
		try {
			// Needs an accessible no-argument constructor in every concrete subclass; without one
			// the failure is rethrown as IllegalStateException.
			result = getClass().getDeclaredConstructor().newInstance();
		} catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
			throw new IllegalStateException("Cannot create " + getClass().getName(), e);
		}
		// Entries follow the order of the given sources and drop sources no longer listed: with
		// A:0.3 and B:0.7, sources [B, C] and default 0 give B:0.7, C:0.
		for (ISourceData source : sources) {
			double number = entries.stream().filter(e -> e.getSite() == source).mapToDouble(SiteNumberEntry::getRatio)
					.findFirst().orElse(defaultValue);
			// Each source must be a FacilityData for this cast.
			result.entries.add(new SiteNumberEntry((FacilityData<?>) source, number));
		}
		return result;
	}
}
