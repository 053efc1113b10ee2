/*
 * Base for label providers: each generateData call resets both label lists and derives the filter
 * and connection flags from the given filter. It then hands off to the subclass's
 * generateDataImpl, which fills facilityLabels and connectionLabels for later reads through the
 * getters. The lists are replaced rather than cleared, so a list obtained before a regeneration
 * keeps its old contents.
 */
package com.garlania.service.business.presentation;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.project.PresentationFilter;
import com.garlania.service.api.map.ApiFilterRequest;

import java.util.ArrayList;
import java.util.List;

public abstract class ADataProvider<T extends IPresentationDataSource, F extends FacilityLabel<?>, C extends ConnectionLabel>
		implements IDataProvider<T, F, C> {

	protected final T source;
	protected boolean includeFilterInfo = false;
	protected boolean includeConnections = false;
	protected List<C> connectionLabels = new ArrayList<C>();
	protected List<F> facilityLabels = new ArrayList<F>();
	protected boolean isBestSource = true;
	protected ApiFilterRequest filter = null;

	public ADataProvider(T source) {
		this.source = source;
	}

	@Override
	public T getSource() {
		return source;
	}

	@Override
	public boolean isIncludeFilterInfo() {
		return includeFilterInfo;
	}

	@Override
	public boolean isIncludeConnections() {
		return includeConnections;
	}

	/**
	 * Does not assign the filter field, which keeps the value from an earlier API call, or null.
	 */
	@Override
	public void generateData(PresentationFilter filter, boolean includeConnections) {

		this.facilityLabels = new ArrayList<F>();
		this.connectionLabels = new ArrayList<C>();
		this.includeFilterInfo = !filter.isDefault();
		this.isBestSource = filter.isBestSource();
		// Connections are forced on whenever the filter is not the default, so filter info never
		// appears without them.
		this.includeConnections = includeConnections || includeFilterInfo;

		generateDataImpl();
	}

	// Variant driven by an API filter request; best source is always enabled
	public void generateData(ApiFilterRequest filter, boolean includeConnections) {

		this.facilityLabels = new ArrayList<F>();
		this.connectionLabels = new ArrayList<C>();
		this.includeFilterInfo = !isDefaultFilter(filter);
		this.isBestSource = true;
		this.includeConnections = includeConnections || includeFilterInfo;
		this.filter = filter;

		generateDataImpl();
	}

	/**
	 * A null request, or one whose six name lists are all empty, counts as default.
	 */
	private boolean isDefaultFilter(ApiFilterRequest filter) {
		return filter == null
				|| (filter.getCustomerNames().isEmpty() && filter.getSiteNames().isEmpty()
						&& filter.getSupplierNames().isEmpty() && filter.getVehicleTypeNames().isEmpty()
						&& filter.getProductNames().isEmpty() && filter.getPeriodNames().isEmpty());
	}

	protected abstract void generateDataImpl();

	@Override
	public List<F> getFacilityLabels() {
		return facilityLabels;
	}

	@Override
	public List<C> getConnectionLabels() {
		return connectionLabels;
	}

}
