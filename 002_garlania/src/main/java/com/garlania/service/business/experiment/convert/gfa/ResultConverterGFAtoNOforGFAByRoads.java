/*
 * Turns a roads-based GFA run into network optimization input. createNewSites maps each run site's
 * location to a facility: an included site maps to its own getGroup result, and any other cluster
 * maps to a group of new candidate sites at nearby cities returned by AuxDataProvider. Old sites
 * map to themselves, and destination sites are skipped. addDefaultPath adds a fake supplier for
 * products that no supplier offers, plus default paths between suppliers, sites and all locations.
 * createNOconstraints turns the run's sourcing list into flow constraints, limits each candidate
 * group to one site, and adds zero-stock site constraints; it uses fakeSupplier only if
 * addDefaultPath has set it.
 */
package com.garlania.service.business.experiment.convert.gfa;

import com.garlania.data.InclusionType;
import com.garlania.data.PersistableList;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.IFacilityGroup;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.distribution.Value;
import com.garlania.data.experiment.RunStatus;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.ClusteringMode;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.constraint.AssetsConstraint;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorFixed;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.RunStatusDetailsHelper;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.business.gis.search.City;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.localization.LocalizedMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultConverterGFAtoNOforGFAByRoads extends GFAResultConverter {

	private static final Logger LOGGER = LoggerFactory.getLogger(ResultConverterGFAtoNOforGFAByRoads.class);

	/**
	 * Keyed by the location of a run site or an old site. The value is the getGroup result for
	 * that site or for its candidate city sites. createNOconstraints uses it to redirect sourcing
	 * sources.
	 */
	private Map<Location, IFacilityData> gfaLocToSites;
	private AuxDataProvider auxDataProvider;
	/**
	 * Set only when addDefaultPath finds products that no supplier offers; otherwise it stays null
	 * and createNOconstraints skips it.
	 */
	private SupplierData fakeSupplier;
	/**
	 * Picks between one flow constraint per sourcing entry and broad supplier-to-sites and
	 * sites-to-customers constraints.
	 */
	private ClusteringMode clusteringMode;

	public ResultConverterGFAtoNOforGFAByRoads(ProjectUnitManager projectUnitManager, GFAWithRoadsRun gfaRun,
			ScenarioType scenarioType, LocalizedMessages localizedMessages, BusinessConfiguration businessConfiguration,
			TableManager tableManager, PersistableManager persistableManager, ScenarioManager scenarioManager, ClusteringMode clusteringMode) {
		super(projectUnitManager, (AGFARun) gfaRun, scenarioType, localizedMessages, businessConfiguration, tableManager, persistableManager, scenarioManager);
		this.clusteringMode = clusteringMode;
	}

	@Override
	protected void preInit() {
		// Sets the provider that createNewSites uses for its city search.
		auxDataProvider = AuxDataProvider.getInstance();
	}

	@Override
	protected void createNewSites() {
		newSites = new ArrayList<>();
		gfaLocToSites = new HashMap<>();
		
		double latLonOffsetValue = gfaRun.getExperimentData().getLatLonOffset();
		MeasurementUnit distanceUnit = gfaRun.getExperimentData().getStatisticsSettings().getDistanceUnit();
		// The offset is configured in the statistics distance unit. It is converted to kilometres
		// so it can be divided by kilometres-per-degree values below.
		double latLonOffsetKm = gfaRun.getScenario().getUnitConverter().convertToKM(latLonOffsetValue, distanceUnit);
		
		// The cast holds as long as gfaRun is the GFAWithRoadsRun passed to the constructor.
		int minPopulation = ((GFAWithRoadsRun) gfaRun).getExperimentData().getMinPopulation();
		int maxPotentialNodes = ((GFAWithRoadsRun) gfaRun).getExperimentData().getClusterMaxPotentialNodes();

		/*
		 * Sites that belong to the destinations are skipped, no intermediate sites
		 * are created for them
		 */
		Set<SiteData> destinationSites = gfaRun
				.getExperimentData()
				.getDestinations()
				.stream()
				.flatMap(d -> d.getSites().stream())
				.collect(Collectors.toSet());

		for (SiteData sd : gfaRun.getSites()) {
			
			// A destination site gets no map entry, so createNOconstraints keeps the original
			// facility for it.
			if (destinationSites.contains(sd)){
				continue;
			}

			// Included sites get no candidate cities; getGroup wraps only the site itself.
			if (sd.getInclusionType() == InclusionType.Include) {
				gfaLocToSites.put(sd.getLocation(), getGroup(Collections.singletonList(sd)));
			} else {
				// Get rectangle around cluster determined by latitude and longitude with
				// latitude_longitude_offset and fetch cities that are inside rectangle
				double lat = sd.getLocation().getLatitude();
				double lon = sd.getLocation().getLongitude();
				
				// Destinations area which includes potential new sites
				// minLat = lat - (latitude_longitude_offset / 111.135)
				// maxLat = lat + (latitude_longitude_offset / 111.135)

				double latOffsetDeg = latLonOffsetKm / DistanceUtils.ONE_LAT_DEGREE_KM;
				// The clamp keeps the box inside valid latitudes; for example, lat 89.8 with a 0.5
				// degree offset gives maxLat 90 instead of 90.3.
				double minLat = Math.max(-90, lat - latOffsetDeg);
				double maxLat = Math.min(90, lat + latOffsetDeg);

				// The length of one longitude degree depends on the latitude of the current location
				double lonOffsetDeg = latLonOffsetKm / DistanceUtils.oneLonDegreeKm(lat); 

				// The box is cut at ±180, not wrapped; for example, lon 179.9 with a 0.3 degree
				// offset gives maxLon 180, so nothing beyond the antimeridian is searched.
				double minLon = Math.max(-180, lon - lonOffsetDeg);
				double maxLon = Math.min(180, lon + lonOffsetDeg);

				// Only cities with at least minPopulation are returned.
				List<City> citiesAround = auxDataProvider.getCitiesInArea(minLat, maxLat, minLon, maxLon, minPopulation);
				
				// The list is trimmed only when it is longer than the limit. It is sorted by
				// distance from the cluster point and the nearest cities are kept; for example, 12
				// cities with a limit of 5 keeps the 5 closest. A limit of 0 empties the list,
				// which fails below.
				if(citiesAround.size() > maxPotentialNodes) {
					citiesAround = citiesAround.stream()
							.sorted(Comparator.comparingDouble(c -> DistanceUtils.distance(c.getLat(), c.getLon(), lat, lon)))
							.limit(maxPotentialNodes)
							.toList();
					LOGGER.debug("Potential cities number was decreased to {}. Were taken closest to cluster at ({},{}).",
							maxPotentialNodes, lat, lon);
				}

				// The error property is stored on the experiment data before the exception, so the
				// run status still shows why conversion stopped.
				if (citiesAround.isEmpty()) {
					gfaRun.getExperimentData().setProperty(
							RunStatusDetailsHelper.createPropertyError(RunStatus.HAS_ERRORS,
									Messages.GFA_ExperimentDataWarning,
									Messages.GFA_NoCitiesAroundClusterWarning,
									"No cities matching the specified minimum population and search distance have been found"));
					throw new RuntimeException("Empty cities list for cluster at (" + lat + "," + lon + ")");
				}

				List<SiteData> sites = new ArrayList<>();
				for (City city : citiesAround) {
					// Each candidate's name starts with gfaPrefix followed by the city name.
					String fullPrefix = MessageFormat.format("{0} {1}", gfaPrefix, city.getName());
					String siteName = getName(fullPrefix, SiteData.class);
					SiteData site = createLocationAndSite(siteName, city.getLat(), city.getLon(), false);
					sites.add(site);
				}

				// Create group of potential points
				gfaLocToSites.put(sd.getLocation(), getGroup(sites));
			}

		}
		
		// oldSites are added after the run sites, so an old site whose location equals a run
		// site's location replaces that entry.
		for (SiteData sd : oldSites) {
			if (destinationSites.contains(sd)){
				continue;
			}
			gfaLocToSites.put(sd.getLocation(), getGroup(Collections.singletonList(sd)));
		}
		
	}

	/**
	 * sdsList is left unchanged here; createNOconstraints reads gfaRun.getSDSList() directly.
	 */
	@Override
	protected void fillSDSList() {
		// nothing to do
	}
	
	@Override
	protected void addDefaultPath(LocalizedMessages localizedMessages) {
		/*
		 * We need a Fake supplier, it can provide goods that did not have suppliers in
		 * the GFA model. Its coordinates are always (0,0)
		 */

		List<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		// Collects every product any supplier offers, with nested products flattened, so the
		// filter below finds the products nobody supplies.
		Set<Product> suppliersProducts = suppliers.stream()
				.flatMap(s -> s.getFlatProducts().stream()).collect(Collectors.toSet());

		List<Product> prdsNoSupplier = scenario.getPersistablesInclParentFilterExcluded(Product.class).stream()
				.filter(p -> !suppliersProducts.contains(p)).collect(Collectors.toList());

		List<IFacilityData> allSites = new ArrayList<>(scenario.getPersistablesInclParentFilterExcluded(SiteData.class));
		FacilityGroup allSitesGroup = null;
		
		// A group is built only for two or more sites. With one site, its own location is the
		// start point; with none, o stays null.
		if(allSites.size() > 1) {
			allSitesGroup = (FacilityGroup) getGroup(allSites);
		}
		
		// allSites could be empty! Therefore start point might be null.
		ALocation o = allSitesGroup != null ? allSitesGroup.getGroupLocation()
				: allSites.isEmpty() ? null : allSites.get(0).getLocation();
		
		if (!prdsNoSupplier.isEmpty()) {
			Location location = new Location(scenario, 0, 0);
			location.setName("Fake supplier" + " "
					+ this.localizedMessages.getMessage(Messages.NameGenerator_location));

			persistableManager.addPersistable(scenario, location, this.localizedMessages);

			fakeSupplier = new SupplierData(scenario);
			fakeSupplier.setName("Fake supplier");
			fakeSupplier.setLocation(location);
			fakeSupplier.setInclusionType(InclusionType.Include);

			persistableManager.addPersistable(scenario, fakeSupplier, this.localizedMessages);

			// The fake supplier offers exactly the products that no real supplier covers.
			for (Product p : prdsNoSupplier) {
				fakeSupplier.addProduct(p);
			}
		}

		/*
		 * Path from the sites location to all locations
		 */
		PathData path2 = new PathData(scenario);
		// o is null when the scenario has no sites.
		path2.setFrom(o);
		path2.setTo(scenario.getAllLocationsGroup());
		path2.setStraight(false);

		TransportationCostCalculatorVolumeDistance calculator2 = new TransportationCostCalculatorVolumeDistance();
		// Base rate of 0.05 per product unit and distance. The supplier path below scales this
		// same rate.
		calculator2.setCostPerUnit(0.05);
		calculator2.setUnit(gfaRun.getExperimentData().getStatisticsSettings().getProductUnit());
		path2.setCustomTypeInstance(calculator2);

		persistableManager.addPersistable(scenario, path2, this.localizedMessages);

		// The fake supplier's path to the sites has zero cost and a time of 1e-10, so routing its
		// goods adds no transport cost.
		if (fakeSupplier != null) {
			PathData path0 = new PathData(scenario);
			path0.setFrom(fakeSupplier.getLocation());
			path0.setTo(o);
			path0.setStraight(true);

			TransportationCostCalculatorFixed calculator0 = new TransportationCostCalculatorFixed();
			calculator0.setCost(0.0);
			path0.setCustomTypeInstance(calculator0);
			path0.setTransportationTimeGenerator(new Value(1e-10));

			persistableManager.addPersistable(scenario, path0, this.localizedMessages);
		}

		// getGroup may return a single facility rather than a group, which is why isGroup decides
		// which location becomes the path start.
		if (!suppliers.isEmpty()) {
			PathData path1 = new PathData(scenario);
			IFacilityData suppliersGroup = getGroup(suppliers);

			path1.setFrom(suppliersGroup.isGroup() ? ((FacilityGroup)suppliersGroup).getGroupLocation() : suppliersGroup.getLocation());
			path1.setTo(o);
			path1.setStraight(false);

			TransportationCostCalculatorVolumeDistance calculator1 = new TransportationCostCalculatorVolumeDistance();
			// For example, a coefficient of 2 gives 0.1 per unit on supplier-to-site paths,
			// against 0.05 on the sites-to-all-locations path.
			calculator1.setCostPerUnit(0.05 * gfaRun.getExperimentData().getToSiteTranspCoeff());
			calculator1.setUnit(gfaRun.getExperimentData().getStatisticsSettings().getProductUnit());
			path1.setCustomTypeInstance(calculator1);

			persistableManager.addPersistable(scenario, path1, this.localizedMessages);
		}
	}

	@Override
	protected void createNOconstraints() {
		Set<FacilityProductKey<IFacilityData>> sitesProducts = new HashSet<>();
		
		// In this mode each supplier gets one constraint to all sites, and one constraint links
		// all sites to all customers. All of them cover every product and period, are not fixed,
		// and expand sources and destinations.
		if(ClusteringMode.OPTIMIZE_WHILE_DEFINING_SITES == clusteringMode) {
			PersistableList<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
			for (SupplierData supplierData : suppliers) {
				LinearFlowConstraint supplierToSitesConstraint = new LinearFlowConstraint(scenario);
				supplierToSitesConstraint.setSource(supplierData);
				supplierToSitesConstraint.setProducts(scenario.getAllProductsGroup());
				supplierToSitesConstraint.setDestination(scenario.getAllSitesGroup());
				supplierToSitesConstraint.setTimePeriod(scenario.getAllPeriodsGroup());
				supplierToSitesConstraint.setFixed(false);
				supplierToSitesConstraint.setExpandSources(true);
				supplierToSitesConstraint.setExpandDestinations(true);
				persistableManager.addPersistable(scenario, supplierToSitesConstraint, localizedMessages);
			}
			
			LinearFlowConstraint sitesToCustomers = new LinearFlowConstraint(scenario);
			sitesToCustomers.setSource(scenario.getAllSitesGroup());
			sitesToCustomers.setProducts(scenario.getAllProductsGroup());
			sitesToCustomers.setDestination(scenario.getAllCustomersGroup());
			sitesToCustomers.setTimePeriod(scenario.getAllPeriodsGroup());
			sitesToCustomers.setFixed(false);
			sitesToCustomers.setExpandSources(true);
			sitesToCustomers.setExpandDestinations(true);
			persistableManager.addPersistable(scenario, sitesToCustomers, localizedMessages);
		}

		for (SourceDestinationSourcing sds : gfaRun.getSDSList()) {
			// The source is looked up by location. A hit means it is a run site replaced by its
			// group, and sdIsSite marks it for the site constraints built later.
			IFacilityData sd = gfaLocToSites.get(sds.getSource().getLocation());
			boolean sdIsSite = false;
			if (sd == null) {
				sd = sds.getSource();
			} else {
				sdIsSite = true;
			}
			
			IFacilityData dd = null;
			// A customer destination is never redirected, even when its location matches a key in
			// the map.
			if(!(sds.getDestination() instanceof CustomerData))
				dd = gfaLocToSites.get(sds.getDestination().getLocation());
			if (dd == null) {
				dd = sds.getDestination();
			}
			
			// Per-sourcing constraints are created only outside the optimize-while-defining mode.
			if(ClusteringMode.OPTIMIZE_WHILE_DEFINING_SITES != clusteringMode) {
				LinearFlowConstraint lfc2 = new LinearFlowConstraint(scenario);
				lfc2.setSource((ISourceData) sd);
				lfc2.setProducts(sds.getProduct());
				lfc2.setDestination((IDestinationData) dd);
				lfc2.setTimePeriod(sds.getPeriod());
				lfc2.setFixed(false);
				lfc2.setExpandSources(true);
				lfc2.setExpandDestinations(true);
				persistableManager.addPersistable(scenario, lfc2, localizedMessages);
			}
			
			// Only redirected sources are recorded, keyed by facility, product and period.
			if(sdIsSite) {
				sitesProducts.add(new FacilityProductKey<>(sd, sds.getProduct(), sds.getPeriod()));
			}
		}
		
		if(ClusteringMode.OPTIMIZE_WHILE_DEFINING_SITES != clusteringMode) {
			// For each recorded site key whose product the fake supplier offers, a flow constraint
			// from the fake supplier is added. Unlike the other constraints, it sets no time
			// period and does not expand destinations.
			if (fakeSupplier != null) {
				for (FacilityProductKey<IFacilityData> fpk : sitesProducts) {
					if (fakeSupplier.getProducts().contains(fpk.getProduct())) {
						LinearFlowConstraint lfc2 = new LinearFlowConstraint(scenario);
						lfc2.setSource(fakeSupplier);
						lfc2.setProducts(fpk.getProduct());
						lfc2.setDestination((IDestinationData) fpk.getFacility());
						lfc2.setFixed(false);
						lfc2.setExpandSources(true);
						persistableManager.addPersistable(scenario, lfc2, localizedMessages);
					}
				}
			}
		}

		// Each group in the map gets an assets constraint with both minimum and maximum set to 1.
		// Single-site entries are skipped when getGroup did not return a group.
		for (IFacilityData group : gfaLocToSites.values()) {
			if (group instanceof IFacilityGroup) {
				AssetsConstraint ac = new AssetsConstraint(scenario);
				ac.setSites((IFacilityGroup) group);
				ac.setMinSites(1);
				ac.setMaxSites(1);
				persistableManager.addPersistable(scenario, ac, localizedMessages);
			}
		}

		for (SourcingDataGFA sdGFA : scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded()) {
			// An entry without a period is logged and skipped, so it gets neither a flow
			// constraint nor a site constraint.
			if (sdGFA.getTimePeriod() == null) {
				LOGGER.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}", sdGFA);
				continue;
			}
			LinearFlowConstraint lfc = new LinearFlowConstraint(scenario);
			lfc.setSource(sdGFA.getSource());
			lfc.setProducts(sdGFA.getProduct());
			lfc.setDestination(sdGFA.getDestination());
			lfc.setTimePeriod(sdGFA.getTimePeriod());
			persistableManager.addPersistable(scenario, lfc, localizedMessages);

			LinearSiteConstraint lsc = new LinearSiteConstraint(scenario);
			lsc.setSite(sdGFA.getSource());
			lsc.setProducts(sdGFA.getProduct());
			lsc.setInitialStock(0.0);
			lsc.setTimePeriod(sdGFA.getTimePeriod());

			persistableManager.addPersistable(scenario, lsc, localizedMessages);
		}

		addLinearSiteConstraintsFromGFA(sitesProducts);
		// Default costs and objective members are added only after every constraint above has been
		// created.
		scenarioManager.addDefaultCosts(scenario, false, localizedMessages);
		scenarioManager.addDefaultObjectiveMembers(scenario, false, localizedMessages);

	}

	/**
	 * Expands each group key into its member sites, so each member gets its own site constraint.
	 */
	private void addLinearSiteConstraintsFromGFA(Set<FacilityProductKey<IFacilityData>> sitesProducts) {
		Map<FacilityProductKey<ISourceData>, LinearSiteConstraint> lscMap = new HashMap<>();
		scenario.getPersistablesInclParentFilterExcluded(SourcingDataGFA.class);
		for (FacilityProductKey<IFacilityData> fpk : sitesProducts) {
			if (fpk.getFacility().isGroup()) {
				for (IFacilityData facility : ((IFacilityGroup) fpk.getFacility()).getSites()) {
					addLSCtoMap(lscMap, facility, fpk);
				}
			} else {
				addLSCtoMap(lscMap, fpk.getFacility(), fpk);
			}
		}
	}

	private void addLSCtoMap(Map<FacilityProductKey<ISourceData>, LinearSiteConstraint> lscMap, IFacilityData facility,
			FacilityProductKey<IFacilityData> fpk) {
		// A facility that is not an ISourceData is skipped; the failed cast is caught and site
		// stays null.
		ISourceData site = null;
		try {
			site = (ISourceData) facility;
		} catch (ClassCastException exc) {

		}
		if (site == null) {
			return;
		}
		FacilityProductKey<ISourceData> key = new FacilityProductKey<ISourceData>(site, fpk.getProduct(),
				fpk.getPeriod());
		// A key already in lscMap, as judged by FacilityProductKey's equality, gets no second
		// constraint during this call.
		if (lscMap.get(key) == null) {
			LinearSiteConstraint lsc = new LinearSiteConstraint(scenario);
			lsc.setSite(site);
			lsc.setProducts(fpk.getProduct());
			lsc.setTimePeriod(fpk.getPeriod());
			lsc.setInitialStock(0.0);
			persistableManager.addPersistable(scenario, lsc, localizedMessages);
			lscMap.put(key, lsc);
		}
	}

}
