/*
 * Builds the transport paths a simulation run uses and decides which of them are active in each
 * period. During init it collects every origin and destination location pair that sourcing rules,
 * facilities, milk runs, shipping policies and matching initial orders or shipments need. It then
 * creates a SourcePath on the location map only for PathData entries that cover such a pair, or
 * its fleet return, and that apply. On each update it disables all paths, rebuilds each location's
 * per-destination path lists for the current period, re-enables the paths that milk runs and
 * shipping policies use, and empties the lookup cache. With animation on, enabled paths get GIS
 * points and routes drawn when first needed.
 */
package com.garlania.service.business.experiment.simulation;

import alx_lib_new.SourcePath;

import alx_model.PointOnMap;

import com.garlania.data.PersistableUtilities;
import com.garlania.data.basic.facility.FacilityData;
import com.garlania.data.basic.facility.IDestinationData;
import com.garlania.data.basic.facility.ISourceData;
import com.garlania.data.basic.location.ALocation;
import com.garlania.data.basic.location.Location;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.experiment.simulation.ALX;
import com.garlania.data.simulation.fleet.VehicleRestriction;
import com.garlania.data.simulation.model.IDestinationSim;
import com.garlania.data.simulation.model.IFacility;
import com.garlania.data.simulation.model.ILocationSim;
import com.garlania.data.simulation.model.ISourcePath;
import com.garlania.data.simulation.model.ISourceSim;
import com.garlania.data.simulation.path.MilkRunData;
import com.garlania.data.simulation.path.PathData;
import com.garlania.data.simulation.shipping.IShippingPolicyType;
import com.garlania.data.simulation.shipping.Schedule;
import com.garlania.data.simulation.shipping.ShippingPolicy;
import com.garlania.data.simulation.shipping.policy.ShippingPolicySchedule;
import com.garlania.data.simulation.sourcing.SourcingData;
import com.garlania.service.business.gis.ALXOnlineRouteProvider;
import com.anylogic.engine.Agent;
import com.anylogic.engine.markup.GISMarkupElement;
import com.anylogic.engine.markup.GISMarkupSegment;
import com.anylogic.engine.markup.GISMarkupSegmentLine;
import com.anylogic.engine.markup.GISPoint;
import com.anylogic.engine.markup.GISRoute;
import com.anylogic.engine.presentation.LineStyle;
import com.anylogic.engine.presentation.ShapeGISMap;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class PathManager extends AbstractManager<SourcePath> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(PathManager.class);
	
	// Milk runs grouped by their resolved simulation source, in scenario order; filled once by
	// initMilkRuns and read by filterPaths, getMilkRun and getMilkRuns.
	private final Map<ISourceSim<?>, List<MilkRunData>> milkRunsBySource = new LinkedHashMap<>();
	// Per source, then per destination, the path list getPath last read from the source location.
	// getPath fills it lazily, setPathBlocked edits only lists already present, and update empties
	// it; it is null until init runs.
	private Map < ISourceSim<?>, Map <IDestinationSim<?>, List<ISourcePath>>> pathsCache;
	// One GIS point per simulation location, shared by every drawn path that starts or ends there,
	// so each location's point is added to the map once.
	private final Map<ILocationSim, GISPoint> points =  new LinkedHashMap<>();	
	
	public PathManager(ALXManager manager) {
		super(manager);
	}

	// Required pairs are collected before any PathData is looked at, because a path is only
	// created for a pair already in requiredPaths or for the return leg to a fleet site.
	@Override
	protected void init(){
		
		pathsCache = new LinkedHashMap<>();
		
		//all paths must be initialized from manager accroding to usuage
		Map<Location, Set<Location>>requiredPaths = new LinkedHashMap<>();
		// Each flat source location of a sourcing rule needs a path to every flat destination
		// location of the same rule.
		for (SourcingData data:getScenario().getPersistables(true, SourcingData.class).filterExcluded()) {
			for (Location from : (List<Location>) (List) data.getFlatSources().stream().map(s->s.getLocation()).collect(Collectors.toList())) {
				Set<Location> tos = requiredPaths.get(from);
				if (tos == null) {
					tos = new LinkedHashSet<>();
					requiredPaths.put(from, tos);
				}
				tos.addAll((Collection) data.getFlatDestination().stream().map(s->s.getLocation()).collect(Collectors.toList()));
			}
		}

		// Each facility destination registers the pair of its own location with itself as
		// required.
		for (IDestinationData to:getScenario().getPersistables(true, IDestinationData.class).filterExcluded()) {
			if (to instanceof FacilityData) {
				Set<Location> tos = requiredPaths.get(to.getLocation());
				if (tos == null) {
					tos = new LinkedHashSet<>();
					requiredPaths.put(to.getLocation(), tos);
				}
				tos.add(to.getLocation());			
			}
		}

		for (MilkRunData data:getScenario().getPersistables(true, MilkRunData.class).filterExcluded()) {
			List<IDestinationData> destinations = data.getDestinations();
			// The milk run source needs a path to every stop.
			if (data.getSource() != null) {
				Location source = data.getSource().getLocation();
				Set<Location> sourceTos = requiredPaths.get(source);
				if (sourceTos == null) {
					sourceTos = new LinkedHashSet<>();
					requiredPaths.put(source, sourceTos);
				}
				for (IDestinationData destination : destinations) {
					sourceTos.add(destination.getLocation());
				}
			}
			// Each stop needs a path to every later stop; for stops A, B, C this adds A→B, A→C and
			// B→C, and the last stop starts no pair.
			for (int i = 0;i<destinations.size()-1; i++) {
				Location from = destinations.get(i).getLocation();
				Set<Location> tos = requiredPaths.get(from);
				if (tos == null) {
					tos = new LinkedHashSet<>();
					requiredPaths.put(from, tos);
				}
				for (int j = i+1;j<destinations.size(); j++) {
					tos.add(destinations.get(j).getLocation());
				}				
			}
		}
		
		for (ShippingPolicy data:getScenario().getPersistables(true, ShippingPolicy.class).filterExcluded()) {
			IShippingPolicyType policyType = (IShippingPolicyType) data.getCustomTypeInstance();
			if (policyType instanceof ShippingPolicySchedule) {
				ShippingPolicySchedule schedule = (ShippingPolicySchedule)policyType;
				List<ISourceData> froms = data.getFlatSites();
				
				String lastTripId = null;
				Location lastLocation=null;
				
				// Rows are walked in sorted order. A null, empty or changed trip id starts a new
				// trip from every origin site; otherwise the row continues from the previous row's
				// destination. With origin S and rows (T1,A), (T1,B), (T2,C): S→A, then A→B, then
				// S→C plus the return B→S, and after the loop C→S.
				for (int i = 0; i < schedule.getSortedScheduleRows().size(); i++) {
					Schedule row = schedule.getSortedScheduleRows().get(i);
					if (row.getTripId() == null || row.getTripId().isEmpty() || !row.getTripId().equals(lastTripId)) {
						lastTripId = row.getTripId();						
						for (int j = 0; j<froms.size(); j++) {
							Location from = froms.get(j).getLocation();
							Set<Location> tos = requiredPaths.get(from);
							if (tos == null) {
								tos = new LinkedHashSet<>();
								requiredPaths.put(from, tos);
							}
							tos.add(row.getDestination().getLocation());
						}						
						// Starting a new trip closes the previous one with a return leg from its
						// last stop to each origin.
						if (lastLocation != null) {
							for (int j = 0; j < froms.size(); j++) {
								Set<Location> tos = requiredPaths.get(lastLocation);
								if (tos == null) {
									tos = new LinkedHashSet<>();
									requiredPaths.put(lastLocation, tos);
								}
								tos.add(froms.get(j).getLocation());
							}
						}						
					}
					else {						
						// Only same-trip rows reach here, and the first row always starts a new
						// trip because lastTripId begins as null, so lastLocation is set by now.
						Set<Location> tos = requiredPaths.get(lastLocation);
						if (tos == null) {
							tos = new LinkedHashSet<>();
							requiredPaths.put(lastLocation, tos);
						}
						tos.add(row.getDestination().getLocation());
					}
					lastLocation = row.getDestination().getLocation();
				}
				// The final trip of the schedule also needs its return legs.
				if (lastLocation!= null) {
					for (int j = 0; j < froms.size(); j++) {
						Set<Location> tos = requiredPaths.get(lastLocation);
						if (tos == null) {
							tos = new LinkedHashSet<>();
							requiredPaths.put(lastLocation, tos);
						}
						tos.add(froms.get(j).getLocation());
					}					
				}				
			}
			else {
				// Non-scheduled policies add pairs here only when push: each site to each
				// flattened destination.
				if (policyType.isPush()) {
					for (ISourceData source:data.getFlatSites()) {
						Location from = source.getLocation();
						Set<Location> tos = requiredPaths.get(from);
						if (tos == null) {
							tos = new LinkedHashSet<>();
							requiredPaths.put(from, tos);
						}
						for (IDestinationData destination:PersistableUtilities.getFlatDestinationsSet(data.getDestinations())) {
							tos.add(destination.getLocation());
						}
					}
				}
			}
		}
		
		// Initial orders and shipments count only when their initial state is the manager's state;
		// with no state, none are considered.
		if (manager.getState() != null) {
			manager.getScenario().getInitialOrders().stream().filter(o->o.getInitialState() == manager.getState()).forEach(o->{
				Location from = o.getSource().getLocation();
				Location to = o.getDestination().getLocation();
				Set<Location> tos = requiredPaths.get(from);
				if (tos == null) {
					tos = new LinkedHashSet<>();
					requiredPaths.put(from, tos);
				}
				tos.add(to);				
			});

			manager.getScenario().getInitialShipments().stream().filter(o->o.getInitialState() == manager.getState()).forEach(o->{
				Location from = o.getSource().getLocation();
				Location to = o.getDestination().getLocation();
				Set<Location> tos = requiredPaths.get(from);
				if (tos == null) {
					tos = new LinkedHashSet<>();
					requiredPaths.put(from, tos);
				}
				tos.add(to);		
			});
		}		
		
		// Sites with a vehicle restriction accept return paths: a PathData pair from→to is also
		// kept when to is such a site and to→from is required.
		Set<Location> withReturns = new LinkedHashSet<>();
		for (VehicleRestriction fleet:getScenario().getPersistables(true, VehicleRestriction.class)) {
			withReturns.add(fleet.getSite().getLocation());
		}
		
		for (PathData pathData:getScenario().getPersistables(true, PathData.class).filterExcluded()) {
			if (pathData.getFrom() != null &&
				pathData.getTo() != null &&				
				pathData.getCustomTypeInstance() != null ) {
						
				// Locations are sorted by name, so paths are created in the same order regardless
				// of the order in the PathData lists.
				for (Location from:(List<Location>) (List) pathData.getFrom().list().stream().sorted(Comparator.comparing(ALocation::getName)).collect(Collectors.toList())) {
					for (Location to: (List<Location>) (List) pathData.getTo().list().stream().sorted(Comparator.comparing(ALocation::getName)).collect(Collectors.toList())) {
							//check if model really needs this path
							//check if it is the return path from a site with fleet							
							if (((requiredPaths.containsKey(from) && requiredPaths.get(from).contains(to)) ||
								 (withReturns.contains(to) && requiredPaths.containsKey(to) && requiredPaths.get(to).contains(from))) && 
								pathData.isAppliable(from, to, ALXOnlineRouteProvider.getDefaultInstance())
								)
								addPath(from, to, pathData, objects);										
					}
				}
			}
			else {
				// PathData lacking from, to or a type instance creates no path.
				LOGGER.debug("PathData data is not full: {}", pathData);
			}
		}		
		
		// Milk runs are grouped last, after all paths exist.
		initMilkRuns(objects);
	}

	// A pair whose location has no map point is skipped silently; otherwise the new path is
	// attached to the source point and also collected into the given list.
	private void addPath(Location from, Location to, PathData pathData, List<SourcePath> paths) {
		PointOnMap source = manager.getLocationMap().get(from);
		PointOnMap destination = manager.getLocationMap().get(to);
		if (source!=null && destination != null) {
			SourcePath pathTo = (SourcePath) source.addPath(pathData, destination);
			paths.add(pathTo);			
		}
	}	


	// Each milk run is filed under the simulation source its data maps to; any exception while
	// resolving drops that run.
	private void initMilkRuns(List<SourcePath> sourcePaths) {
		for (MilkRunData milkRun: getScenario().getPersistables(true, MilkRunData.class).filterExcluded()) {
			try {
				ISourceData sourceData = milkRun.getSource();
				ISourceSim<?> source = manager.getSourcesMap().get(sourceData);	
				List<MilkRunData> runs = milkRunsBySource.computeIfAbsent(source, k -> new ArrayList<>());
				runs.add(milkRun);			
			}
			catch (Exception ex) {
				// milk runs that cannot be resolved are skipped
			}
		}
	}
	
	// Nothing is done per object; all period work happens in update().
	@Override
	protected void update(SourcePath object) {
	}

	@Override
	public void update() {
		// Paths are re-filtered before the cache is cleared, so the next getPath call rebuilds its
		// lists instead of reusing those of the previous period.
		filterPaths();
		pathsCache.clear();
	}

	// Paths are not registered one by one; init collects them.
	@Override
	public void register(SourcePath object) {
	}
	
	// Reuses or creates the GIS points of both ends, moving the location agent onto a point it has
	// just created, then builds the route and adds only new elements to the map, notifying it
	// once. Each call adds the route it builds to the map.
	public void drawPath(SourcePath path) {
		ShapeGISMap gisMap = manager.getMain().getGISMap();
		
		ILocationSim source = path.from;
		ILocationSim destination = path.to;
		
		List<GISMarkupElement> newElements = new ArrayList<>();
				
		GISPoint sourcePoint = points.get(source);		
		if (sourcePoint == null) {
	    	sourcePoint = new GISPoint(gisMap, true, source.getLatitude(), source.getLongitude());
	    	((Agent)source).setLocation(sourcePoint);
	    	points.put(source, sourcePoint);
	    	newElements.add(sourcePoint);					
		}

		GISPoint destinationPoint = points.get(destination);		
		if (destinationPoint == null) {
			destinationPoint = new GISPoint(gisMap, true, destination.getLatitude(), destination.getLongitude());
			((Agent)destination).setLocation(destinationPoint);
			points.put(destination, destinationPoint);
			newElements.add(destinationPoint);
		}
		
		path.startPoint = sourcePoint;
		path.endPoint = destinationPoint;
		// The route stays null when both ends are at the same place.
		setRouteToPath(path);
		if (path.getRoute()!=null) {
			newElements.add(path.getRoute());
		}
		for (GISMarkupElement e: newElements) {
			gisMap.add(e);
		}
		// The map is notified only when something was added.
		if (!newElements.isEmpty())
			gisMap.onMarkupChanged();
	}

	private void  setRouteToPath(SourcePath path) {
		ShapeGISMap gisMap = manager.getMain().getGISMap();
		
		Color lineColor = new Color(65, 105, 225);//BLUE
		double width = 1.5;
		LineStyle style = LineStyle.LINE_STYLE_SOLID;
		
		// Coincident ends leave the path without a route, so enablePath tries to draw it again on
		// each later enable.
		if (gisMap.getDistance(path.startPoint, path.endPoint) == 0) {
			// source == destination
			return;
		}
		
		GISRoute route;
		// Straight path data gets a single line segment between the end points without asking the
		// map for a route.
		if (path.data.isStraight()) {
			route = new GISRoute(gisMap, true, lineColor, width, style, true, path.startPoint, path.endPoint, new GISMarkupSegment[]{				
					new GISMarkupSegmentLine(path.startPoint.getLatitude(), path.startPoint.getLongitude(), path.endPoint.getLatitude(), path.endPoint.getLongitude(), false),
			});
		}
		else {
	    	// Gets routes
			route = gisMap.getRoute(path.startPoint, path.endPoint);

			// A route with one segment or fewer is hidden with width 0 and replaced by a straight
			// line, so only multi-segment routes keep the map's routing.
			if (route.getSegmentCount() > 1) {
			    // If there is more than one segment, assigns line properties here
				route.setLineStyle(style);
			    route.setLineColor(lineColor);
			    route.setLineWidth(width);
			}
			else {
				route.setLineWidth(0);
				route = new GISRoute(gisMap, true, lineColor, width, style, true, path.startPoint, path.endPoint, new GISMarkupSegment[]{				
						new GISMarkupSegmentLine(path.startPoint.getLatitude(), path.startPoint.getLongitude(), path.endPoint.getLatitude(), path.endPoint.getLongitude(), false),
				});				
			}
		}
		path.setRoute(route);
	}

	/**
	 * Filter paths appliable in current period
	 */
	private void filterPaths() {
		// Every path is disabled first; only those re-enabled by milk runs and shipping policies
		// below are enabled for this period.
		objects.forEach(SourcePath::disable);
		for (PointOnMap location : manager.getLocationMap().values()) {
			List<SourcePath> activePaths = new ArrayList<>();
			// Blocked paths and paths not applicable in the current period are dropped, and
			// pathMap is rebuilt from scratch, grouped by destination in the order of
			// location.paths.
			for (SourcePath path:location.paths) {
				if (!path.isBlocked() && path.getData().isAppliable(manager.currentPeriod())) {
					activePaths.add(path);
				}
			}
			location.pathMap.clear();
			for (SourcePath p:activePaths) {
				List<ISourcePath> paths = location.pathMap.computeIfAbsent(p.to, k -> new ArrayList<>());
				paths.add(p);
			}
		}
		
		// check milk runs
		for (ISourceSim source:milkRunsBySource.keySet()) {
			for (MilkRunData run:milkRunsBySource.get(source)) {
				VehicleType vehicleType = run.getVehicleType();
				// A milk run enables its paths only when every leg exists without requiring return
				// legs: source to each stop, then each stop to every later stop.
				if (checkMilkRun(run, vehicleType, false)) {
					// apply paths
					List<IDestinationData> destinations = run.getDestinations();
					for (IDestinationData destData:destinations) {
						getPaths(source, manager.getDestinationMap().get(destData), vehicleType).forEach(this::enablePath);
					}
					for (int i = 0;i < run.getDestinationsSize();i++){
						for (int j=i+1;j < run.getDestinationsSize();j++) {
							getPaths(manager.getDestinationMap().get(run.getDestination(i)), manager.getDestinationMap().get(run.getDestination(j)), vehicleType).forEach(this::enablePath);
						}						
					}
				}
			}
		}
		
		for (ShippingPolicy data:getScenario().getPersistables(true, ShippingPolicy.class).filterExcluded()) {
			IShippingPolicyType policyType = (IShippingPolicyType) data.getCustomTypeInstance();
			// Walks the schedule rows with the same trip rule as init, but resolves facilities to
			// simulation objects and enables paths of the policy's vehicle type.
			if (policyType instanceof ShippingPolicySchedule) {
				ShippingPolicySchedule schedule = (ShippingPolicySchedule)policyType;				
				
				List<ISourceData> froms = data.getFlatSites();
				
				String lastTripId = null;
				FacilityData lastFacility=null;
				
				for (int i = 0; i < schedule.getSortedScheduleRows().size(); i++) {
					Schedule row = schedule.getSortedScheduleRows().get(i);
					if (row.getTripId() == null || row.getTripId().isEmpty() || !row.getTripId().equals(lastTripId)) {
						lastTripId = row.getTripId();
						//vehicle is moving from origin
						for (int j = 0; j<froms.size(); j++) {
							ISourceData from = froms.get(j);
							getPaths(manager.getSourcesMap().get(from), manager.getDestinationMap().get(row.getDestination()), data.getVehicleType()).forEach(p->enablePath(p));
						}
						
						//return to origin
						if (lastFacility != null) {
							for (int j = 0; j < froms.size(); j++) {
								ISourceData from = froms.get(j);
								getPaths(manager.getDestinationMap().get(lastFacility), manager.getSourcesMap().get(from), data.getVehicleType()).forEach(p->enablePath(p));
							}
						}						
					}
					else {
						//vehicle is visiting one more site on a tour
						getPaths(manager.getDestinationMap().get(lastFacility), manager.getDestinationMap().get(row.getDestination()), data.getVehicleType()).forEach(p->enablePath(p));
					}
					lastFacility = row.getDestination();
				}
				if (lastFacility!= null) {
					for (int j = 0; j < froms.size(); j++) {
						ISourceData from = froms.get(j);
						getPaths(manager.getDestinationMap().get(lastFacility), manager.getSourcesMap().get(from), data.getVehicleType()).forEach(p->enablePath(p));
					}
				}				
			}
			else {
				// Other policies, push or not, enable forward paths for each non-excluded site and
				// destination pair.
				for (ISourceData source:data.getFlatSites()) {
					if (source.isExcluded())
						continue;					
					for (IDestinationData destination:PersistableUtilities.getFlatDestinationsSet(data.getDestinations())) {
						if (destination.isExcluded())
							continue;						
						getPaths(manager.getSourcesMap().get(source), manager.getDestinationMap().get(destination), data.getVehicleType()).forEach(p->enablePath(p));
						// if shipping has fleet from source, check return path
						if (manager.getSiteManager().isPrivateFleet(source, data.getVehicleType())) {
							// A return path is enabled too when the site has its own fleet for
							// this vehicle type.
							getPaths(manager.getDestinationMap().get(destination),manager.getSourcesMap().get(source),  data.getVehicleType()).forEach(p->enablePath(p));
						}												
					}
				}
			}
		}		
	}
	
	public void enablePath(ISourcePath p) {
		p.enable();
		// With animation, a path is drawn on its first enable and its route is shown; a path whose
		// route stays null has nothing to show.
		if (manager.isWithAnimation()) {
			if (((SourcePath)p).getRoute() == null)
				drawPath((SourcePath)p);
			if (((SourcePath)p).getRoute() != null) {
				((SourcePath)p).getRoute().setVisible(true);
			}
		}
	}

	
	// Returns the first run of this source with an equal vehicle type whose stops include all the
	// requested destinations, ignoring order and extra stops, and that passes checkMilkRun; null
	// otherwise, including for a source with no runs.
	public MilkRunData getMilkRun(ISourceSim source, Collection<IDestinationSim> destinations, VehicleType vehicleType, boolean needReturn) {
		if (milkRunsBySource.containsKey(source)) {
			List<FacilityData> datas = destinations.stream().map(IFacility::getData).collect(Collectors.toList());
			for (MilkRunData run:milkRunsBySource.get(source)) {
				if (run.getVehicleType().equals(vehicleType))
					if (run.getDestinations().containsAll(datas))
						if (checkMilkRun(run, vehicleType, needReturn)) {
							return run;
						}
			}
		}
		return null;
	}
	
	// Every leg needs at least one path of this vehicle type. For stops A, B with needReturn it
	// checks S→A, S→B, A→S, B→S and A→B; a run with no stops passes.
	public boolean checkMilkRun(MilkRunData run, VehicleType vehicleType, boolean needReturn) {
		ISourceSim source = manager.getSourcesMap().get(run.getSource());
		for (IDestinationData destData:run.getDestinations()) {
			if (getPaths(source, manager.getDestinationMap().get(destData), vehicleType).size() == 0)
				return false;
		}
		// check return path
		if (needReturn) {
			for (IDestinationData destData:run.getDestinations()) {
				if (getPaths(manager.getDestinationMap().get(destData), source, vehicleType).size() == 0)
					return false;
			}			
		}
		for (int i = 0;i < run.getDestinationsSize();i++){
			for (int j=i+1;j < run.getDestinationsSize();j++) {
				if (getPaths(manager.getDestinationMap().get(run.getDestination(i)), manager.getDestinationMap().get(run.getDestination(j)), vehicleType).size()==0)
					return false;
			}						
		}		
		return true;
	}	


	public List<ISourcePath> getPaths(IFacility from, IFacility  to, VehicleType vehicleType) {
		// Vehicle types are compared by reference, so a path with no vehicle type matches only a
		// null argument.
		List<ISourcePath> paths = from.getLocation().getPaths(to.getLocation(), true).stream().filter(p->p.getData().getVehicleType() == vehicleType)
					.collect(Collectors.toList());
		return paths;
	}
	
	// Reads the cached list for this source and destination, then filters on each call: unblocked,
	// vehicle type null or able to carry the product, and the optional filter, which a null
	// argument skips. Returns the first remaining path or null.
	public ISourcePath getPath(ISourceSim<?> source, IDestinationSim<?> destination, Product product, Function<ISourcePath, Boolean> filter) {
		
		Map<IDestinationSim<?>, List<ISourcePath>> bySource = pathsCache.get(source);
		List<ISourcePath> paths;
		if (bySource == null) {
			bySource = new LinkedHashMap<>();
			pathsCache.put(source, bySource);
			paths = null;
		}
		else
			paths = bySource.get(destination);
		if (paths == null) {
			// The copy lets setPathBlocked add to or remove from the cached list without touching
			// the list the location returned.
			paths = new ArrayList<>(source.getLocation().getPaths(destination.getLocation(), true));
			bySource.put(destination, paths);
		}
		paths = paths.stream().filter(p->!p.isBlocked()).
						filter(p->p.getData().getVehicleType() == null || p.getData().getVehicleType().canCarry(product)).
						filter(p-> {
										Boolean ok =  true;
										if (filter!=null)
											ok = filter.apply(p);
										return ok;
						}).
						collect(Collectors.toList());		
		if (paths == null || paths.size()==0)
			return null;
		return paths.get(0);
	}
	
	public Set<MilkRunData> getMilkRuns(ISourceSim source, VehicleType vehicleType, boolean checkReturn) {
		
		// The source is re-resolved through its data, so another instance for the same data still
		// finds the map key.
		source = manager.getSourcesMap().get(source.getData());

		// Runs come out in scenario order, each at most once.
		Set<MilkRunData> set = new LinkedHashSet<>();
		if (milkRunsBySource.containsKey(source)) {
			for (MilkRunData run:milkRunsBySource.get(source)) {
				if (run.getVehicleType().equals(vehicleType))
					if (checkMilkRun(run, vehicleType, checkReturn))
						set.add(run);
			}
		}
		return set;
	}
	
	public static double unitCost(ISourcePath path, Product product, IFacility<?> from, IFacility<?> to) {
		// The distance comes from the route provider, straight or routed as the path data says,
		// and is passed with the product and facilities to the path's cost calculation.
		double routeProviderDistance = ALX.getRouteProvider().getDistance(path.getFrom().getLatitude(), path.getFrom().getLongitude(), path.getTo().getLatitude(), path.getTo().getLongitude(), path.getData().isStraight());
		return path.getData().calculateUnitFlowCost(product, from, to, routeProviderDistance);
	}


	public List<ISourcePath> getPaths(PathData path) {
		// Paths are matched to the PathData by reference.
		return objects.stream().filter(o->o.getData()==path).collect(Collectors.toList());
	}

	
	public void setPathBlocked(ISourcePath p, boolean newState) {
		SourcePath path = (SourcePath)p;
		// True unblocks, false blocks. An unblocked path is listed again only if it applies in the
		// current period, and cached lists are updated only for facility pairs already cached;
		// other pairs are read fresh by getPath later.
		if (newState) {
			//apply
			path.unblock();
			if (path.getData().isAppliable(manager.currentPeriod())) {
				List<ISourcePath> paths = ((PointOnMap) path.from).pathMap.computeIfAbsent(path.to, k -> new ArrayList<>());
				paths.add(p);
				
				for (IFacility source:path.from.getFacilities()) {
					if (pathsCache.get(source)!= null) {
						for (IFacility destination:path.to.getFacilities()) {
							if (pathsCache.get(source).get(destination)!= null)
								pathsCache.get(source).get(destination).add(path);
						}
					}
				}
			}				
		}
		else {
			//block
			path.block();
			// Blocking removes the path from its location's list; computeIfAbsent leaves an empty
			// list for that destination when none existed.
			List<ISourcePath> paths = ((PointOnMap) path.from).pathMap.computeIfAbsent(path.to, k -> new ArrayList<>());
			paths.remove(p);	
			
			for (IFacility source:path.from.getFacilities()) {
				if (pathsCache.get(source)!= null) {
					for (IFacility destination:path.to.getFacilities()) {
						if (pathsCache.get(source).get(destination)!= null)
							pathsCache.get(source).get(destination).remove(path);
					}
				}
			}			
		}
	}	
}
