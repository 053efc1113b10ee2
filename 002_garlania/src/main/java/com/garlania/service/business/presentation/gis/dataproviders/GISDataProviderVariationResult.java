/*
 * Supplies map labels for a variation result, using the same steps as the model-run provider:
 * resolve custom types, label each source and destination facility in the sourcing records, then
 * build connections from the records' stored flags. There is no scenario, so getScenario throws,
 * and the four compute hooks are overridden to return false without touching it.
 */
package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.experiment.variation.VariationResult;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.service.business.CustomTypeManager;

import java.util.List;

/**
 * GISDataProvider implementation for the variation results.
 */
public class GISDataProviderVariationResult extends GISDataProviderSimResult<VariationResult> {
	private final CustomTypeManager customTypeManager;

	public GISDataProviderVariationResult(final VariationResult src, final CustomTypeManager customTypeManager) {
		super(src);

		this.customTypeManager = customTypeManager;
	}

	@Override
	public boolean withVehiclesCombo() {
		return false;
	}

	/**
	 * All four hooks return false unconditionally, so in generatePathsIncludeFilterInfo the
	 * demand, inventory, shipping-policy and push flags are always false. None calls the base
	 * version, which would reach getScenario and throw.
	 */
	@Override
	protected boolean computeDemandAtDestination(final IDestinationData destWrapper, final Product product,
			final TimePeriod period) {
		return false;
	}

	@Override
	protected boolean computeInventoryAtSource(final ISourceData sourceWrapper, final Product product,
			final TimePeriod period) {
		return false;
	}

	@Override
	protected boolean computeShippingPolicyExists(final ISourceData source, final IDestinationData dest,
			final VehicleType vType, final TimePeriod period) {
		return false;
	}

	@Override
	protected boolean computePushPolicy(final ISourceData source, final IDestinationData dest, final VehicleType vType,
			final TimePeriod period) {
		return false;
	}

	@Override
	public void generateDataImpl() {
		resolveCustomTypes(customTypeManager, source.getSdsList());

		final List<SourceDestinationSourcing> additionalSimInfoList = source.getSdsList();
		for (final SourceDestinationSourcing additionalSimInfo : additionalSimInfoList) {
			addFacilityLabel((FacilityData) additionalSimInfo.getSourceWrapper());
			addFacilityLabel((FacilityData) additionalSimInfo.getDestinationWrapper());
		}

		generatePathsIncludeFilterInfoFromSds(additionalSimInfoList);
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public Scenario getScenario() {
		// Any caller that needs a scenario fails here, such as the base compute hooks or the
		// getPaths call in generatePathsIncludeFilterInfo. generateDataImpl goes through
		// generatePathsIncludeFilterInfoFromSds, which does not call this method itself.
		throw new UnsupportedOperationException("GISDataProviderVariationResult does not have an associated Scenario");
	}
}
