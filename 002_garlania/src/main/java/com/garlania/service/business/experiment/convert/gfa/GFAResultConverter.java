/*
 * Turns the result of a GFA run into a new scenario derived from the run's scenario, adding the
 * new sites, the sourcing, the constraints and the default paths. The constructor fixes the shared
 * state in a set order: the result scenario, the filtered destination list, the demand
 * aggregation, the old sites, the naming prefix and the new sites. The inherited conversion then
 * drives the overridden hooks below. Sourcing rows come from the run's list when it has one;
 * otherwise they are synthesised from demand and distance. Facility sets are turned into groups
 * through a cache, so each member set maps to one group.
 */
package com.garlania.service.business.experiment.convert.gfa;

import alx_model.DC;

import com.garlania.data.IPersistable;
import com.garlania.data.InclusionType;
import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.AFacilityData;
import com.garlania.data.basic.facility.CustomerData;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityGroup;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.IFacilityData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.facility.SiteData;
import com.garlania.data.basic.facility.SupplierData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.AProduct;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.gfa.AGFAData;
import com.garlania.data.experiment.gfa.AGFARun;
import com.garlania.data.experiment.gfa.GFARun;
import com.garlania.data.experiment.gfa.GFAWithRoadsRun;
import com.garlania.data.experiment.gfa.SourcingDataGFA;
import com.garlania.data.experiment.no.SourceDestinationSourcing;
import com.garlania.data.no.constraint.LinearFlowConstraint;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.path.calculator.TransportationCostCalculatorVolumeDistance;
import com.garlania.data.simulation.sourcing.single.SourcingTypeSingleFirst;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.experiment.DemandAggregation;
import com.garlania.service.business.experiment.DistanceUtils;
import com.garlania.service.business.experiment.FacilityProductKey;
import com.garlania.service.business.experiment.InventoryInitData;
import com.garlania.service.business.experiment.convert.ConversionHelper;
import com.garlania.service.business.experiment.convert.ResultConverter;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.util.CollectionUtil;
import com.garlania.service.business.util.NameGenerator;
import com.garlania.service.localization.LocalizedMessages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specialises the generic result converter with sources as ISourceData and destinations as
 * IDestinationData.
 */
public class GFAResultConverter extends ResultConverter<ISourceData, IDestinationData> {
	private static final Logger LOGGER = LoggerFactory.getLogger(GFAResultConverter.class);

	/**
	 * Cache from a member set to the FacilityGroup already made for it, so repeated requests for
	 * the same facilities reuse one persisted group.
	 */
	protected final Map<GroupKey, FacilityGroup> groupsStrct;
	protected final GroupKey newPathFrom;
	protected final GroupKey newPathTo;
	/**
	 * Volume-distance cost calculator built in the constructor with a cost per unit of 0.05.
	 */
	protected final TransportationCostCalculatorVolumeDistance newPathCalc;
	/**
	 * Sites already in the scenario that are neither destinations of this run nor intermediate
	 * sites in the demand aggregation's sourcing; createNewSites appends them to newSites.
	 */
	protected final Set<SiteData> oldSites;
	protected final AGFARun<?> gfaRun;
	/**
	 * Label used to name the groups this converter creates; getGroup(Collection) builds its names
	 * from it.
	 */
	protected final String gfaPrefix;

	/**
	 * Sites created from the result table plus oldSites; rebuilt on each createNewSites call.
	 */
	protected List<SiteData> newSites;
	private DemandAggregation demandAggregation;

	public GFAResultConverter(ProjectUnitManager projectUnitManager, AGFARun<?> gfaRun, ScenarioType scenarioType,
			LocalizedMessages localizedMessages, BusinessConfiguration businessConfiguration,
			TableManager tableManager, PersistableManager persistableManager, ScenarioManager scenarioManager) {
		super(persistableManager, scenarioManager, tableManager, projectUnitManager, localizedMessages,
				businessConfiguration);
		// The scenario must exist before preInit and everything below, because the destination
		// filtering, naming and site creation all read it.
		scenario = getScenarioChild(gfaRun);
		fromType = scenario.getType();
		// Runs before the remaining fields are set, so an override sees only the scenario and
		// fromType.
		this.preInit();
		resScenarioType = scenarioType;
		routeProvider = ALXOnlineRouteProvider.getDefaultInstance();
		experimentData = gfaRun.getExperimentData();
		this.gfaRun = gfaRun;
		newPathCalc = new TransportationCostCalculatorVolumeDistance();
		newPathCalc.setCostPerUnit(0.05);
		newPathFrom = new GroupKey();
		newPathTo = new GroupKey();
		groupsStrct = new HashMap<>();
		// Flattens any destination groups, drops those whose inclusionType in this scenario is
		// Exclude, and removes duplicates that flattening can produce.
		allDestinations = PersistableUtilities
				.getFlatDestinationsList(new ArrayList<>(((AGFAData) experimentData).getDestinations())).stream().filter(
						dd -> PersistableManager.getValue(scenario, dd, "inclusionType") != InclusionType.Exclude)
				.distinct().collect(Collectors.toList());
		// Must run before the first getDemandAggregation call below, because the aggregation is
		// created once from allDestinations as they stand at that moment.
		deleteUnvaluableDestinations();
		List<SiteData> existingSites = scenario.getPersistablesInclParentFilterExcluded(SiteData.class);
		// Sites that act as intermediate destinations in the aggregated sourcing are removed so
		// they do not count as old sites.
		if (getDemandAggregation().getSourcing() != null) {
			List<IDestinationData> intermediateSites = getDemandAggregation().getSourcing().keySet().stream()
					.filter(f -> f.getFacility() instanceof SiteData).map(f -> (IDestinationData) f.getFacility())
					.collect(Collectors.toList());
			existingSites.removeAll(intermediateSites);
		}
		existingSites.removeAll(allDestinations);
		oldSites = new HashSet<>();
		oldSites.addAll(existingSites);
		String translatedGFADCLabel = localizedMessages.getMessage(Messages.GFA_DC_Label);
		String translatedDCLabel = localizedMessages.getMessage(Messages.GFA_Label);
		int gfaIndex = NameGenerator.getGFAIndex(scenario, translatedDCLabel);
		// An index below 1 gives the plain GFA label; otherwise the prefix becomes the DC label
		// followed by the index, for example "<label> 2".
		gfaPrefix = gfaIndex < 1 ? translatedDCLabel : MessageFormat.format("{0} {1}", translatedGFADCLabel, gfaIndex);
		// Called from the constructor, so an override in a subclass runs before that subclass's
		// own field initialisers.
		createNewSites();
	}

	public Scenario getScenarioAndApplyConversion(LocalizedMessages localizedMessages) {
		// getScenario may yield null, and the GFA conversion is applied only to a non-null result.
		Scenario scenario = getScenario(localizedMessages);
		if (scenario != null) {
			ConversionHelper.applyGFAConversion(persistableManager, scenario, gfaRun);
		}
		return scenario;
	}

	private static ISourceData getClosest(FacilityProductKey<IDestinationData> fpk, List<SupplierData> sources) {
		// Returns the nearest supplier that lists the key's product, or null when none does or no
		// distance can be computed.
		ISourceData closestSD = null;
		double minDistance = Double.POSITIVE_INFINITY;
		for (SupplierData sd : sources) {
			if (!sd.getFlatProducts().contains(fpk.getProduct())) { // skip suppliers that don't offer the product
				continue;
			}
			// A distance that throws stays infinite, so that supplier can never win; ties keep the
			// supplier met first because the comparison is strict.
			double d = Double.POSITIVE_INFINITY;
			try {
				d = DistanceUtils.distance(fpk.getFacility(), sd);
			} catch (Exception e1) {
			}
			if (d < minDistance) {
				minDistance = d;
				closestSD = sd;
			}
		}
		return closestSD;
	}

	/** Used to get closest new site to the existing destination */
	private static <Y extends ISourceData> ISourceData getClosest(IFacilityData facility, List<Y> sources) {
		// Nearest source of any kind to the facility; it returns null for an empty list or when
		// every distance throws, and on equal distances the earlier entry wins.
		ISourceData closestSD = null;
		double minDistance = Double.POSITIVE_INFINITY;
		for (ISourceData sd : sources) {
			double d = Double.POSITIVE_INFINITY;
			try {
				d = DistanceUtils.distance(facility, sd);
			} catch (Exception e1) {
			}
			if (d < minDistance) {
				minDistance = d;
				closestSD = sd;
			}
		}
		return closestSD;
	}

	public static GFAResultConverter getInstance(ProjectUnitManager projectUnitManager, GFAWithRoadsRun gfaRun,
			ScenarioType scenarioType, LocalizedMessages localizedMessages, BusinessConfiguration businessConfiguration,
			TableManager tableManager, PersistableManager persistableManager, ScenarioManager scenarioManager) {
		// Overloads are picked by the static type of the run argument: a GFAWithRoadsRun gets the
		// roads subclass, and a plain GFARun gets this class.
		return new GFAwithRoadsResultConverter(projectUnitManager, gfaRun, scenarioType, localizedMessages,
				businessConfiguration, tableManager, persistableManager, scenarioManager);
	}

	public static GFAResultConverter getInstance(ProjectUnitManager projectUnitManager, GFARun gfaRun,
			ScenarioType scenarioType, LocalizedMessages localizedMessages, BusinessConfiguration businessConfiguration,
			TableManager tableManager, PersistableManager persistableManager, ScenarioManager scenarioManager) {
		return new GFAResultConverter(projectUnitManager, gfaRun, scenarioType, localizedMessages,
				businessConfiguration, tableManager, persistableManager, scenarioManager);
	}

	protected void preInit() {
		// hook for subclasses
	}

	private Scenario getScenarioChild(AGFARun<?> gfaRun) {
		// Creates a new scenario from the run's scenario, reusing its name, type, project and
		// owner, then gives it a unique name made from the old name, a localized result label and
		// the run name.
		Scenario resScenario = gfaRun.getExperimentData().getScenario();
		Long projectId = resScenario.getProjectId();
		Scenario scenario = scenarioManager.createScenario(resScenario.getName(), resScenario, resScenario.getType(),
				localizedMessages, projectId, resScenario.getOwnerUser(), true);
		String newScenarioName = scenarioManager.generateValidName(scenario.getName() //
				+ " " + localizedMessages.getMessage(Messages.GFAResultConverter_GFAResult) + gfaRun.getName() //$NON-NLS-1$
				, projectId);
		scenario.setName(newScenarioName);
		return scenario;
	}

	protected void createNewSites() {
		newSites = new ArrayList<>();
		// The result table is looked up by name in the run's statistics container; a missing
		// container or table means no sites are created from results.
		CustomTableData ctd = gfaRun.getStatisticsContainer() == null ? null
				: gfaRun.getStatisticsContainer().getCustomTableData().stream()//
						.filter(td -> td.getName().equals("i18n-StatisticsNames_GFANewSites"))//
						.findFirst().orElse(null);
		List<String> existingSuppliers = scenario.getPersistables(true, SupplierData.class)//
				.stream()//
				.map(AFacilityData::getName)//
				.collect(Collectors.toList());
		List<String> existingSitesNames = scenario.getPersistables(true, SiteData.class)//
				.stream()//
				.map(sd -> sd.getName())//
				.collect(Collectors.toList());
		// Rows are read as name in column 0, latitude in column 1 and longitude in column 2; the
		// coordinate cells must hold Double values to unbox. A row whose name matches an existing
		// supplier or site is skipped, which avoids duplicate facilities.
		if (ctd != null) {// create sites from the result table that don't exist yet
			for (int index = 0; index < ctd.getRowCount(); index++) {
				String siteName = (String) ctd.get(index, 0);
				if (!existingSuppliers.contains(siteName)//
						&& !existingSitesNames.contains(siteName)//
				) {
					double lat = (double) ctd.get(index, 1);
					double lon = (double) ctd.get(index, 2);
					createLocationAndSite(siteName, lat, lon, true);
				}
			}
		}
		// Old sites are appended after the created ones, so closest-site lookups consider both.
		newSites.addAll(oldSites);
	}

	/**
	 * Persists a location named after the site, then a DC site at that location, and adds the site
	 * to newSites.
	 */
	protected SiteData createLocationAndSite(String siteName, double lat, double lon, boolean initOpen) {
		Location location = new Location(scenario, lat, lon);
		location.setName(siteName + " " + localizedMessages.getMessage(Messages.NameGenerator_location));//$NON-NLS-1$
		persistableManager.addPersistable(scenario, location, localizedMessages);
		DCData data = new DCData(DC.class, scenario);
		data.setName(siteName);
		data.setLocation(location);
		// Forces Consider, so the new site is not affected by inclusion settings inherited into
		// the new scenario.
		data.setInclusionType(InclusionType.Consider); // over-write inclusion/exclusion in old Scenario
		data.setInitiallyOpened(initOpen);
		persistableManager.addPersistable(scenario, data, localizedMessages);
		newSites.add(data);
		data.setIcon(gfaRun.getNewSiteIcon());
		return data;
	}

	@Override
	protected void fillSDSList() {
		List<SourceDestinationSourcing> runSdsList = gfaRun.getSDSList();
		// A null or empty run list falls back to building sourcing from aggregated demand and
		// distances.
		if (runSdsList != null && !runSdsList.isEmpty()) {
			fillSDSListFromRun(runSdsList);
		} else {
			fillSDSListWithoutRunData();
		}
	}

	@Override
	protected void fillSDSListFromRun(List<SourceDestinationSourcing> runSdsList) {
		Set<IDestinationData> allDestinationsSet = new HashSet<>(allDestinations);

		// Filter the SDS list based on multiple conditions using streams:
		// 1. Destination must either:
		//    a) Not be set (null), or
		//    b) Be one of the destinations in allDestinationsSet
		// 2. Time period must:
		//    a) Not be set (null), or
		//    b) Overlap with the experiment's active time period
		//    (where overlap means period's end is after experiment start AND period's start is before experiment end)
		// 3. Sourcing amount must be greater than zero
		List<SourceDestinationSourcing> filtered = runSdsList.stream()//
				.filter(sds -> {
					// Condition 1: Check destination validity
					if (sds.getDestination() != null && !allDestinationsSet.contains(sds.getDestination())) {
						return false;
					}
					// Condition 2: dates are compared at midnight, so a period whose end date is
					// the start day itself is dropped when the actual start lies later than
					// midnight that day.
					if (sds.getPeriod() != null//
							&& (sds.getPeriod().getEndDate().atStartOfDay()//
									.isBefore(experimentData.getActualStartDate()) //
									|| sds.getPeriod().getStartDate().atStartOfDay()//
											.isAfter(experimentData.getActualStopDate()))) {
						return false;
					}
					// Condition 3: Check sourcing amount
					return sds.getSourcingAmount() > 0;
				})//
				.collect(Collectors.toList());
		// The inherited method then processes only the rows that passed all three checks.
		super.fillSDSListFromRun(filtered);
	}

	protected void fillSDSListWithoutRunData() {
		// Without run data, each destination is served by its nearest site, and each site is then
		// fed from the nearest supplier of each product.
		List<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		Set<FacilityProductKey<IDestinationData>> sitesProducts = new HashSet<>();
		Map<FacilityProductKey<IDestinationData>, Double> newSitesDemand = new HashMap<>();
		// Demand per destination, product and period, converted to the product unit of the
		// experiment's statistics settings.
		Map<FacilityProductKey<IDestinationData>, Double> totalDemandByProduct = getDemandAggregation()
				.totalDemand((Function<Product, Double>) product -> product.convertToUnit(experimentData.getStatisticsSettings()//
						.getProductUnit()));
		for (IDestinationData dd : getDemandAggregation().getAllDestinations()) {
			// newSites includes old sites, so a destination may be assigned to an existing site;
			// the result can be null when no site distance is usable.
			ISourceData closestSD = getClosest(dd, newSites);
			// allocate demand in SDS list
			for (Product prd : scenario.<Product> getPersistablesInclParentFilterExcluded(Product.class)) {
				for (TimePeriod period : scenario.getAllPeriodsGroup().list()) {
					// Periods wholly outside the experiment's actual start and stop dates are
					// skipped.
					if (period.getEndDate().atStartOfDay().isBefore(experimentData.getActualStartDate())//
							|| period.getStartDate().atStartOfDay().isAfter(experimentData.getActualStopDate())) {
						continue;
					}
					double demand = totalDemandByProduct.getOrDefault(//
							new FacilityProductKey<>(dd, prd, period), 0D);
					if (demand > 0) {
						// Example: customers A with 10 and B with 5 of product P in period Q, both
						// nearest to site S, give rows S to A with 10 and S to B with 5, while
						// newSitesDemand for (S, P, Q) adds up to 15.
						SourceDestinationSourcing sds = new SourceDestinationSourcing(closestSD, dd, demand, prd,
								period, scenario);
						sdsList.add(sds);
						FacilityProductKey<IDestinationData> fpk = new FacilityProductKey<>((IDestinationData) closestSD,
								prd, period);
						double totalDemand = newSitesDemand.getOrDefault(fpk, 0D);
						newSitesDemand.put(fpk, totalDemand + demand);
						// Keyed without a period, so the supplier for a site and product is chosen
						// once across all periods.
						sitesProducts.add(new FacilityProductKey<>((IDestinationData) closestSD, prd, null));
					}
				}
			}
		}
		// With no suppliers, only the site-to-destination rows exist.
		if (!suppliers.isEmpty()) {
			Map<FacilityProductKey<IDestinationData>, ISourceData> sitesToSuppliers = new HashMap<>();
			for (FacilityProductKey<IDestinationData> fpk : sitesProducts) {
				sitesToSuppliers.put(fpk, getClosest(fpk, suppliers));
			}
			for (Map.Entry<FacilityProductKey<IDestinationData>, Double> newSiteDemand : newSitesDemand.entrySet()) {
				IDestinationData site = newSiteDemand.getKey().getFacility();
				Product product = (Product) newSiteDemand.getKey().getProduct();
				FacilityProductKey<IDestinationData> sitePrd = new FacilityProductKey<>(site, product, null);
				// Continuing the example, one row supplies S with 15 of P in Q from the nearest
				// supplier offering P; that source is null if no supplier offers P.
				SourceDestinationSourcing sds = new SourceDestinationSourcing(//
						sitesToSuppliers.get(sitePrd), site, newSiteDemand.getValue(), product,
						(TimePeriod) newSiteDemand.getKey().getPeriod(), scenario);
				sdsList.add(sds);
			}
		}
	}

	@Override
	protected void putToSourcingStructure(SourceDestinationSourcing sds) {
		// Groups rows by source, product and period; a second row for the same destination under
		// that key replaces the amount and does not add to it.
		Map<IDestinationData, Double> destsAmountMap = CollectionUtil.getOrPutDefault(sourcingStrct,
				new FacilityProductKey<>(sds.getSource(), sds.getProduct(), sds.getPeriod()), new HashMap<>());
		destsAmountMap.put(sds.getDestination(), sds.getSourcingAmount());
	}

	@Override
	protected void addNewSourcing(FacilityProductKey<ISourceData> fpk) {
		// Sourcing entries without a source produce no policy.
		if (fpk.getFacility() == null) {
			return;
		}
		String fullPrefix = MessageFormat.format("{0} {1}", fpk.getFacility().getName(),
				localizedMessages.getMessage(Messages.GFAResultConverter_GroupPostfix));
		// The name is made unique before the lookup, but it is applied only if getGroup creates a
		// new group; a single destination is used directly.
		String groupName = getName(fullPrefix, FacilityGroup.class);
		IDestinationData destinationsGroup = (IDestinationData) getGroup(sourcingStrct.get(fpk).keySet(), groupName);
		// A GFA result gets a GFA sourcing policy; any other result type gets a standard policy
		// with a single-first sourcing type.
		if (resScenarioType == ScenarioType.GFA) {
			newSourcingDataGFA(fpk.getFacility(), //
					destinationsGroup, fpk.getProduct(), InclusionType.Include, fpk.getPeriod(), localizedMessages);
		} else {
			newSourcingData(Collections.singleton(fpk.getFacility()), //
					destinationsGroup, fpk.getProduct(), new SourcingTypeSingleFirst(), InclusionType.Include, //
					fpk.getPeriod(), localizedMessages);
		}
	}

	@Override
	protected void splitGFASourcingPolicies() {
		// Works on a copy taken up front, so policies created inside the loop are not visited
		// again.
		List<SourcingDataGFA> allSourcingData = new LinkedList<>(scenario
				.getPersistables(true, SourcingDataGFA.class)//
				.filterExcluded());
		for (SourcingDataGFA sourcingData : allSourcingData) {
			if (sourcingData.getTimePeriod() == null) {
				LOGGER.debug("Sourcing data GFA does not have a getTime period! Set a getTime period for {}",
						sourcingData);
				continue;
			}
			boolean exclude = false;
			Set<IDestinationData> otherDestinations = new HashSet<>();
			// A policy without a source is excluded and nothing replaces it, because
			// otherDestinations stays empty.
			if (sourcingData.getSource() == null) {
				exclude = true;
			} else {
				// Example: a policy covering C1, which is a run destination, and C2 and C3, which
				// are not, is excluded and replaced by a policy for a group of C2 and C3, keeping
				// the original inclusion type.
				for (IDestinationData sourcingDataDestination : sourcingData.getFlatDestination()) {
					if (allDestinations.contains(sourcingDataDestination)) {
						exclude = true;// any existing destination
					} else {
						otherDestinations.add(sourcingDataDestination);
					}
				}
			}
			if (exclude && !otherDestinations.isEmpty()) {
				// new group only when multiple destinations
				IDestinationData destinationData = (IDestinationData) getGroup(otherDestinations);
				newSourcingDataGFA(sourcingData.getSource(), destinationData, sourcingData.getProduct(), //
						(InclusionType) PersistableManager.getValue(scenario, sourcingData, "inclusionType"), //
						sourcingData.getTimePeriod(), localizedMessages);
			}
			if (exclude) {
				// Sets the exclusion through setNotUndoable rather than an undoable change.
				persistableManager.setNotUndoable(scenario, sourcingData, "inclusionType", InclusionType.Exclude);
			}
		}
	}

	protected <T extends IFacilityData> IFacilityData getGroup(Collection<T> facilities) {
		// The label depends on the distinct concrete classes: one site class (subclasses included)
		// gives the sites label, exactly CustomerData or SupplierData gives its own label, and
		// mixed or other classes fall back to the group postfix.
		List<? extends Class<? extends IFacilityData>> classes = facilities.stream()//
				.map(f -> f.getClass())//
				.distinct()//
				.toList();
		String fullPrefix = null;
		if (1 == classes.size()) {
			Class<? extends IFacilityData> clazz = classes.get(0);
			if (SiteData.class.isAssignableFrom(clazz)) {
				fullPrefix = MessageFormat.format("{0} {1}", gfaPrefix,
						localizedMessages.getMessage(Messages.TableManager_Sites));
			} else if (CustomerData.class == clazz) {
				fullPrefix = MessageFormat.format("{0} {1}", gfaPrefix,
						localizedMessages.getMessage(Messages.TableManager_Customers));
			} else if (SupplierData.class == clazz) {
				fullPrefix = MessageFormat.format("{0} {1}", gfaPrefix,
						localizedMessages.getMessage("i18n-TableManager_Suppliers"));
			}
		}
		if (null == fullPrefix) {
			fullPrefix = MessageFormat.format("{0} {1}", gfaPrefix,
					localizedMessages.getMessage(Messages.GFAResultConverter_GroupPostfix));
		}
		return getGroup(facilities, getName(fullPrefix, FacilityGroup.class));
	}

	private <T extends IFacilityData> IFacilityData getGroup(Collection<T> facilities, String groupName) {
		// An empty collection yields null and a single facility is returned itself, so callers may
		// get a plain facility and not a group.
		if (facilities.isEmpty()) {
			return null;
		}
		if (facilities.size() == 1) {
			return facilities.iterator().next();
		}
		// Reuses the group cached for this member set; a new group is persisted before its members
		// are added and is named only when it is created.
		GroupKey gk = new GroupKey(facilities);
		FacilityGroup fGroup = groupsStrct.get(gk);
		if (fGroup == null) {
			fGroup = new FacilityGroup(scenario);
			persistableManager.addPersistable(scenario, fGroup, localizedMessages);
			for (T facility : facilities) {
				fGroup.addFacility(facility);
			}
			groupsStrct.put(gk, fGroup);
			fGroup.setName(groupName);
		}
		return fGroup;
	}

	protected <T extends IPersistable> String getName(String fullPrefix, Class<T> clazz) {
		// An index below 1 keeps the prefix unchanged; otherwise the index is appended after a
		// space.
		int index = NameGenerator.getIndex(scenario, fullPrefix, clazz);
		return index < 1 ? fullPrefix : MessageFormat.format("{0} {1}", fullPrefix, index);
	}

	@Override
	protected void processSiteStateChanges() {
	}

	@Override
	protected double stockFromLSC(ISourceData site, Product prd) {
		// Returns -1 for every site and product; no stock is read from site constraints here.
		return -1;
	}

	@Override
	protected void setFixed(LinearFlowConstraint lfc, double amount) {
	}

	public void deleteUnvaluableDestinations() {
		// Only when sourcing priority is set, destinations already served by any non-excluded GFA
		// sourcing policy are dropped from allDestinations.
		if (((AGFAData) experimentData).isSourcingPriority()) {
			Set<IDestinationData> destDataWithSourcing = new HashSet<>();
			for (SourcingDataGFA sd : scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded()) {
				destDataWithSourcing.addAll(sd.getFlatDestination());
			}
			allDestinations.removeAll(destDataWithSourcing);
		}
	}

	@Override
	protected void createNOconstraints() {
		scenarioManager.addDefaultObjectiveMembers(scenario, false, localizedMessages);
		List<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		// Each GFA policy with a time period gets a flow constraint over its route and a site
		// constraint on its source with initial stock 0; policies without a period are skipped.
		for (SourcingDataGFA sdGFA : scenario.getPersistables(true, SourcingDataGFA.class).filterExcluded()) {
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
			lsc.setInitialStock(0);
			lsc.setTimePeriod(sdGFA.getTimePeriod());
			persistableManager.addPersistable(scenario, lsc, localizedMessages);
		}
		// For each period that overlaps the experiment dates, one flow runs from the group of
		// newSites to the group of all destinations for all products; the groups come from the
		// cache, so each period reuses the same ones.
		for (TimePeriod tp : scenario.getAllPeriodsGroup().list()) {
			if (tp.getStartDate().atStartOfDay().isAfter(experimentData.getActualStopDate())//
					|| tp.getEndDate().atStartOfDay().isBefore(experimentData.getActualStartDate())) {
				continue;
			}
			LinearFlowConstraint lfc = new LinearFlowConstraint(scenario);
			lfc.setSource((ISourceData) getGroup(newSites));
			lfc.setProducts(scenario.getAllProductsGroup());
			lfc.setDestination((IDestinationData) getGroup(allDestinations));
			lfc.setTimePeriod(tp);
			persistableManager.addPersistable(scenario, lfc, localizedMessages);
			LinearSiteConstraint lsc = new LinearSiteConstraint(scenario);
			lsc.setSite((ISourceData) getGroup(newSites));
			lsc.setProducts(scenario.getAllProductsGroup());
			lsc.setInitialStock(0);
			lsc.setTimePeriod(tp);
			persistableManager.addPersistable(scenario, lsc, localizedMessages);
		}
		if (!suppliers.isEmpty()) {
			// Equal size plus containsAll means each supplier offers exactly the first supplier's
			// product set.
			boolean allSuppliersSameProducts = true;
			Set<Product> firstSet = suppliers.get(0).getFlatProducts();
			ISourceData suppliersGroup = (ISourceData) getGroup(scenario//
					.<SupplierData> getPersistablesInclParentFilterExcluded(SupplierData.class));
			for (SupplierData sd : suppliers) {
				if (sd.getFlatProducts().size() != firstSet.size()//
						|| !sd.getFlatProducts().containsAll(firstSet)) {
					allSuppliersSameProducts = false;
				}
			}
			if (allSuppliersSameProducts) {
				// If that shared set is as large as the full product list, one constraint covers
				// all products; otherwise one constraint is added per shared product.
				if (firstSet.size() == scenario.getAllProductsGroup().list().size()) {
					LinearFlowConstraint supplierFlow = new LinearFlowConstraint(scenario);
					supplierFlow.setSource(suppliersGroup);
					supplierFlow.setProducts(scenario.getAllProductsGroup());
					supplierFlow.setDestination((IDestinationData) getGroup(newSites));
					supplierFlow.setFixed(false);
					supplierFlow.setExpandSources(true);
					supplierFlow.setExpandDestinations(true);
					supplierFlow.setExpandProducts(true);
					persistableManager.addPersistable(scenario, supplierFlow, localizedMessages);
				} else {
					for (Product product : firstSet) {
						LinearFlowConstraint supplierFlow = new LinearFlowConstraint(scenario);
						supplierFlow.setSource(suppliersGroup);
						supplierFlow.setProducts(product);
						supplierFlow.setDestination((IDestinationData) getGroup(newSites));
						supplierFlow.setFixed(false);
						supplierFlow.setExpandSources(true);
						supplierFlow.setExpandDestinations(true);
						supplierFlow.setExpandProducts(true);
						persistableManager.addPersistable(scenario, supplierFlow, localizedMessages);
					}
				}
			} else {
				// Suppliers with differing products get one constraint per supplier and per
				// directly listed product.
				for (SupplierData supplier : suppliers) {
					for (AProduct product : supplier.getProducts()) {
						LinearFlowConstraint supplierFlow = new LinearFlowConstraint(scenario);
						supplierFlow.setSource(supplier);
						supplierFlow.setProducts(product);
						supplierFlow.setDestination((IDestinationData) getGroup(newSites));
						supplierFlow.setFixed(false);
						supplierFlow.setExpandSources(true);
						supplierFlow.setExpandDestinations(true);
						supplierFlow.setExpandProducts(true);
						persistableManager.addPersistable(scenario, supplierFlow, localizedMessages);
					}
				}
			}
		}
	}

	@Override
	protected void addDefaultPath(LocalizedMessages localizedMessages) {
		// GFA result scenarios get no vehicle type or paths.
		if (resScenarioType == ScenarioType.GFA) {
			return;
		}
		// The method uses the localizedMessages field throughout, not its parameter.
		VehicleType vt = new VehicleType(scenario);
		vt.setName(NameGenerator.getName(vt, this.localizedMessages));
		persistableManager.addPersistable(scenario, vt, this.localizedMessages);
		vt.setCapacity(0);
		vt.setCapacityUnit(gfaRun.getExperimentData().getStatisticsSettings().getProductUnit());
		List<SupplierData> suppliers = scenario.getPersistablesInclParentFilterExcluded(SupplierData.class);
		List<ISourceData> allSites = new ArrayList<>(scenario.getPersistablesInclParentFilterExcluded(SiteData.class));
		FacilityGroup allSitesGroup = null;
		if (allSites.size() > 1) {
			allSitesGroup = (FacilityGroup) getGroup(allSites);
		}
		// Paths start at the group location when there are several sites, at the single site's
		// location when there is one, and at null when there are none.
		Object allSitesLocation = allSitesGroup != null ? allSitesGroup.getGroupLocation()
				: allSites.isEmpty() ? null : allSites.get(0).getLocation();
		PathData defaultPath = new PathData(scenario);
		defaultPath.setFrom((ALocation) allSitesLocation);
		defaultPath.setTo(scenario.getAllLocationsGroup());
		defaultPath.setStraight(false);
		defaultPath.setVehicleType(vt);
		TransportationCostCalculatorVolumeDistance defaultCalculator = new TransportationCostCalculatorVolumeDistance();
		defaultCalculator.setCostPerUnit(0.05);
		defaultCalculator.setUnit(gfaRun.getExperimentData().getStatisticsSettings().getProductUnit());
		defaultPath.setCustomTypeInstance(defaultCalculator);
		persistableManager.addPersistable(scenario, defaultPath, this.localizedMessages);
		if (!suppliers.isEmpty()) {
			PathData supplierPath = new PathData(scenario);
			IFacilityData suppliersGroup = getGroup(suppliers);
			supplierPath.setFrom(suppliersGroup.isGroup()
					? (ALocation) (Object) ((FacilityGroup) suppliersGroup).getGroupLocation()
					: suppliersGroup.getLocation());
			supplierPath.setTo((ALocation) allSitesLocation);
			supplierPath.setStraight(false);
			TransportationCostCalculatorVolumeDistance supplierCalculator = new TransportationCostCalculatorVolumeDistance();
			// Supplier legs cost 0.05 times the experiment's to-site transport coefficient; a
			// coefficient of 2 gives 0.10 per unit.
			supplierCalculator.setCostPerUnit(0.05 * gfaRun.getExperimentData().getToSiteTranspCoeff());
			supplierCalculator.setUnit(gfaRun.getExperimentData().getStatisticsSettings().getProductUnit());
			supplierPath.setCustomTypeInstance(supplierCalculator);
			supplierPath.setVehicleType(vt);
			persistableManager.addPersistable(scenario, supplierPath, this.localizedMessages);
		}
	}

	@Override
	protected void updateInitStock(FacilityProductKey<ISourceData> keyNoPeriod, InventoryInitData invInitData,
			Map<FacilityProductKey<ISourceData>, Double> initStockBySrcPrd) {
		// Sums shipped amounts per source and product across periods; shipments of 30 and 20 for
		// one key give 50.
		double totalInitStock = initStockBySrcPrd.getOrDefault(keyNoPeriod, 0D);
		initStockBySrcPrd.put(keyNoPeriod, totalInitStock + invInitData.getTotalAmountShipped());
	}

	public DemandAggregation getDemandAggregation() {
		// Built once on first use and then cached; the constructor's first call fixes it to the
		// destinations left after filtering.
		if (demandAggregation == null) {
			demandAggregation = new DemandAggregation(allDestinations, scenario, experimentData);
		}
		return demandAggregation;
	}
}
