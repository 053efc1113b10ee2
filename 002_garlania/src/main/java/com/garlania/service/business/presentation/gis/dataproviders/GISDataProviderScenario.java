package com.garlania.service.business.presentation.gis.dataproviders;

import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.scenario.Scenario;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for scenario providers. Subclasses supply path generation, with and without filter info.
 */
public abstract class GISDataProviderScenario extends GISDataProvider<Scenario>{
	private static final Logger LOGGER = LoggerFactory.getLogger(GISDataProviderScenario.class);

	public GISDataProviderScenario(Scenario s) {
		super(s);
	}

	@Override
	public  void generateDataImpl(){        
		// Any exception stops the remaining steps and is only logged at debug level. The finally
		// block still reverts the modifications, and a failed revert is also only logged.
		try {
			source.applyModifications();
			// The unit converter is initialised after the modifications are applied, so it sees
			// the modified scenario.
			source.initUnitConverter();

			generateSuppliers();
			generateSites();
			generateCustomers();

			if (includeConnections) {
				if (includeFilterInfo ) {
					// Keep all source/destination/logic combinations so that we do not add the network path multiple times
					// We need this if we have more than one flow between 2 locations that have different logic
					// e.g. multiple products, two vehicles on the same link etc.
					generatePathsIncludeFilterInfo();
				} else {
					generatePathsNotIncludeFilterInfo();
				}
			}
		} catch (Exception e) {
			LOGGER.debug("Exception", e);
		} finally {
			try {
				source.revertModifications();
			} catch (Exception e) {
				LOGGER.debug("Exception",e);
			}
		}
	}
	
	
	public void generateCustomers() {
		// Excluded customers get no label.
		for(FacilityData customer:source.getPersistables(true, CustomerData.class).filterExcluded()){
			addFacilityLabel(customer);
		}
	}
	
	public void generateSuppliers() {
		for(FacilityData supplier:source.getPersistables(true, SupplierData.class).filterExcluded()){
			addFacilityLabel(supplier);
		}
	}
	
	public void generateSites() {
		for(FacilityData site:source.getPersistables(true, SiteData.class).filterExcluded()){
			addFacilityLabel(site);
		}
	}
	protected abstract void generatePathsNotIncludeFilterInfo() ;
	protected abstract void generatePathsIncludeFilterInfo();

	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public Scenario getScenario() {
		return source;
	}
}
