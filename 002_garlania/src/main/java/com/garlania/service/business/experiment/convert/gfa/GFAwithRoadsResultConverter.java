/*
 * Turns a roads-based GFA run's result into scenario objects. Each site reported by the run gets a
 * new location and an included, initially opened DC record. Sourcing records are then re-pointed
 * from the run's sites to those records. createNewSites builds the lookup map that fillSDSList
 * reads, so fillSDSList must run after it or the map is still null.
 */
package com.garlania.service.business.experiment.convert.gfa;

import alx_model.DC;

import com.garlania.data.InclusionType;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.location.Location;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GFAwithRoadsResultConverter extends GFAResultConverter {
	
	/**
	 * Maps each run site to the scenario facility that replaces it, and each existing scenario
	 * site to itself. Lookups use SiteData equality.
	 */
	private Map<SiteData, SiteData> gfaRunToNewSites;

	public GFAwithRoadsResultConverter(ProjectUnitManager projectUnitManager, GFAWithRoadsRun gfaRun, ScenarioType scenarioType,
			LocalizedMessages localizedMessages, BusinessConfiguration businessConfiguration,
			TableManager tableManager, PersistableManager persistableManager, ScenarioManager scenarioManager) {
		super(projectUnitManager, (AGFARun) gfaRun, scenarioType, localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager);
	}

	@Override
	protected void createNewSites() {
		gfaRunToNewSites = new HashMap<>();
		newSites = new ArrayList<>();
		List<SiteData> existingSites = scenario.getPersistables(true, SiteData.class);
		for(SiteData sd : gfaRun.getSites()) {
			String siteName = sd.getName();
			// A new Location copies only the coordinates, so the new DC never shares the run
			// site's location object.
			Location location = new Location(scenario, sd.getLocation().getLatitude(), sd.getLocation().getLongitude());
			location.setName(siteName + " " + localizedMessages.getMessage(Messages.NameGenerator_location));
			// The location is registered first because the DC record added below refers to it.
			persistableManager.addPersistable(scenario, location, localizedMessages);
			DCData data = new DCData(DC.class, scenario);
			data.setName(siteName);
			data.setLocation(location);
			data.setInclusionType(InclusionType.Include);
			data.setInitiallyOpened(true);
			persistableManager.addPersistable(scenario, data, localizedMessages);
			newSites.add(data);
			data.setIcon(gfaRun.getNewSiteIcon());
			gfaRunToNewSites.put(sd, data);
		}
		// These entries are put after the loop, so a run site equal to an existing scenario site
		// ends up mapped to itself rather than to the new DC.
		for(SiteData s : existingSites) {
			gfaRunToNewSites.put(s, s);
		}
		newSites.addAll(existingSites);
	}
	
	@Override
	protected void fillSDSList() {
		for(SourceDestinationSourcing sds : gfaRun.getSDSList()) {
			// A sourcing entry missing its source or its destination is dropped and gets no copy.
			if(sds.getSource() != null && sds.getDestination() != null) {
				ISourceData newSource = gfaRunToNewSites.get(sds.getSource());
				IDestinationData newDest = gfaRunToNewSites.get(sds.getDestination());
				// An endpoint with no entry in the map, such as a facility that is not a site, is
				// kept as the original object.
				SourceDestinationSourcing newSDS = new SourceDestinationSourcing(
						newSource == null ? sds.getSource() : newSource,
						newDest == null ? sds.getDestination() : newDest,
						sds.getSourcingAmount(),
						sds.getProduct(),
						sds.getPeriod(),
						scenario);
				sdsList.add(newSDS);
			}
		}
	}

}
