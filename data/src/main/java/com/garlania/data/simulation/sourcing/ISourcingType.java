package com.garlania.data.simulation.sourcing;

import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.ISourceSim;

import java.util.Collection;
import java.util.List;

/** Custom type of a {@link SourcingData}: how a destination picks the sources of a product. */
public interface ISourcingType {

	/**
	 * Binds the policy to a destination and product for a run.
	 *
	 * @param sources the simulated sources the sourcing data allows
	 */
	@SuppressWarnings("rawtypes")
	void init(List<? extends ISourceSim> sources, IDestinationSim<?> destination, Product product);

	/**
	 * @return the sources the destination orders from, in order of preference
	 */
	List<ISourceSim<?>> getAvailableSources();

	/**
	 * @return true when the parameters name the sources (e.g. split ratios), so they must follow
	 * changes of the source list
	 */
	boolean hasSourceReference();

	/**
	 * @param sources      the new (flat) source list
	 * @param defaultValue the value given to sources the parameters do not hold yet
	 * @return a policy with the same settings whose parameters cover exactly the given sources
	 */
	ISourcingType sourcesUpdated(Collection<? extends ISourceData> sources, double defaultValue);
}
