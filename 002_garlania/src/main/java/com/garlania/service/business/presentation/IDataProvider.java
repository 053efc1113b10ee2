/*
 * Contract for building facility and connection labels from a data source: generateData fills them
 * and the getters read them back. By default the vehicles combo is on and best source is off.
 */
package com.garlania.service.business.presentation;

import com.garlania.data.IPresentationDataSource;
import com.garlania.data.project.PresentationFilter;
import com.garlania.data.scenario.Scenario;

import java.util.List;

public interface IDataProvider <T extends IPresentationDataSource, F extends FacilityLabel<?>, C extends ConnectionLabel> {

	boolean isEditable();
	Scenario getScenario();
	T getSource();
	boolean isIncludeFilterInfo();
	boolean isIncludeConnections();
	List<F> getFacilityLabels();
	List<C> getConnectionLabels();
	void generateData(PresentationFilter filter, boolean includeConnections);
	
	default boolean withVehiclesCombo() {
		return true;
	}
	
	default boolean withBestSource() {
		return false;
	}
}
