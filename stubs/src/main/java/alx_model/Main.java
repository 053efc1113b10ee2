// Stand-in for the outside compiled simulation model: the root agent of the model.
package alx_model;

import alx_lib_new.CustomStatisticsTable;
import alx_lib_new.StatisticsDataAgent;
import alx_lib_new.Utils;

import com.anylogic.engine.Agent;
import com.anylogic.engine.AnyLogicInternalCodegenAPI;
import com.anylogic.engine.DynamicEvent;
import com.anylogic.engine.Engine;
import com.anylogic.engine.EventTimeout;
import com.anylogic.engine.TimeUnits;
import com.anylogic.engine.gis.IGISRouteProvider;
import com.anylogic.engine.gis.ITileURLProvider;
import com.anylogic.engine.markup.GISPoint;
import com.anylogic.engine.presentation.ShapeGISMap;
import com.garlania.data.DateUtils;
import com.garlania.data.basic.location.Location;
import com.garlania.data.experiment.ExperimentTimeType;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.experiment.simulation.IALXManager;
import com.garlania.data.experiment.simulation.ModelRun;
import com.garlania.data.no.period.TimePeriod;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.simulation.event.Event;
import com.garlania.data.simulation.model.IInspectManager;
import com.garlania.data.statistics.StatisticsKeys;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.statistics.annotation.ALXStatistics;
import com.garlania.data.statistics.annotation.CollectingType;
import com.garlania.data.statistics.annotation.CustomTable;
import com.garlania.data.statistics.annotation.ValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import lombok.Getter;

/**
 * Root agent of the model. When it starts it hands itself to the run's manager, which builds the
 * facilities of the scenario at the map points (add_locations) and plans the period and scenario events;
 * then it advances the run's statistics one step a day (at time 0 and every day after, before the stop date).
 */
public class Main extends Agent {

	/** Route provider of the map; set before a run starts. */
	public static IGISRouteProvider routeProvider;
	/** Tile provider of the map; set before a run starts. */
	public static ITileURLProvider tileProvider;

	/** Manager of the run; set before the agent starts. */
	public IALXManager manager;
	/** The run whose statistics the model collects; set before the agent starts. */
	public ModelRun runData;
	/** Objects shown in inspection windows. */
	public IInspectManager inspect = new IInspectManager() {
	};

	@CustomTable(name = StatisticsNames.Events_Table, excludeOwnerKey = true)
	public CustomStatisticsTable eventsTable;
	@CustomTable(name = StatisticsNames.ShipmentsSchedule, excludeOwnerKey = true)
	public CustomStatisticsTable shipmentsScheduleTable;
	@CustomTable(name = StatisticsNames.Shipments, excludeOwnerKey = true)
	public CustomStatisticsTable shipmentsTable;

	/** Volume of one item of each product, in the product unit. */
	@ALXStatistics(name = "i18n-StatisticsNames_ProductVolumes", keys = StatisticsKeys.PRODUCT, valueType = ValueType.Products, collectingType = CollectingType.Single, isVisible = false, isAccumulative = false, excludeOwnerKey = true)
	public StatisticsDataAgent productVolumes_xjal;
	/** Manufacturing cost of one item of each product. */
	@ALXStatistics(name = "i18n-StatisticsNames_ProductCosts", keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money, collectingType = CollectingType.Single, isVisible = false, isAccumulative = false, excludeOwnerKey = true)
	public StatisticsDataAgent productCosts_xjal;
	/** Price of one item of each product. */
	@ALXStatistics(name = "i18n-StatisticsNames_ProductPrices", keys = StatisticsKeys.PRODUCT, valueType = ValueType.Money, collectingType = CollectingType.Single, isVisible = false, isAccumulative = false, excludeOwnerKey = true)
	public StatisticsDataAgent productPrices_xjal;
	/** Capacity of each vehicle type, by vehicle type name. */
	@ALXStatistics(name = "i18n-StatisticsNames_VehicleVolumes", collectingType = CollectingType.Single, isVisible = false, isAccumulative = false, excludeOwnerKey = true)
	public StatisticsDataAgent vehicleVolumes_xjal;

	@ALXStatistics(name = StatisticsNames.Cash, keys = StatisticsKeys.OBJECT, valueType = ValueType.Cash, excludeOwnerKey = true)
	public StatisticsDataAgent cash;
	@ALXStatistics(name = StatisticsNames.Loan, keys = StatisticsKeys.OBJECT, valueType = ValueType.Cash, excludeOwnerKey = true)
	public StatisticsDataAgent loan;
	@ALXStatistics(name = StatisticsNames.Account_Payable, keys = StatisticsKeys.OBJECT, valueType = ValueType.Cash, excludeOwnerKey = true)
	public StatisticsDataAgent accountPayable;
	@ALXStatistics(name = StatisticsNames.Account_Receivable, keys = StatisticsKeys.OBJECT, valueType = ValueType.Cash, excludeOwnerKey = true)
	public StatisticsDataAgent accountReceivable;
	@ALXStatistics(name = StatisticsNames.Interest, keys = StatisticsKeys.OBJECT, valueType = ValueType.Cash, excludeOwnerKey = true)
	public StatisticsDataAgent interest;
	@ALXStatistics(name = StatisticsNames.Total_Interest_Paid, keys = StatisticsKeys.OBJECT, valueType = ValueType.Cash, excludeOwnerKey = true)
	public StatisticsDataAgent totalInterestPaid;

	private final List<PointOnMap> locations = new ArrayList<>();
	private final ShapeGISMap gisMap = new ShapeGISMap();
	/** Width and height the map is shown with. */
	@Getter
	private int mapWidth;
	@Getter
	private int mapHeight;
	private final EventTimeout dayStep = new EventTimeout(this, this::dayStep);

	/**
	 * @param engine     the engine the model runs on
	 * @param owner      the agent containing this one; null for the root
	 * @param population the population the agent belongs to; null for the root
	 */
	public Main(Engine engine, Agent owner, List<? extends Agent> population) {
		// In this stub the population argument is ignored, and only the engine and the owner reach
		// Agent. An agent class generated by AnyLogic passes its population on to the Agent
		// constructor as well.
		super(engine, owner);
	}

	/** The root agent of the model the agent runs in; null when it is not on an engine. */
	public static Main of(Agent agent) {
		Engine engine = agent.getEngine();
		return engine != null && engine.getRoot() instanceof Main main ? main : null;
	}

	/** The scenario of the run. */
	public Scenario scenario() {
		return manager.getScenario();
	}

	@Override
	public void start() {
		super.start();
		gisMap.setRouteProvider(routeProvider);
		gisMap.setTileURLProvider(tileProvider);
		Utils.createStatisticsAgents(this);
		IExperimentData experimentData = runData.getExperimentData();
		manager.init(this, experimentData != null && experimentData.getTimeTypeStart() == ExperimentTimeType.InitialState
				? experimentData.getInitialState() : null);
		manager.ready();
		dayStep.restart(0);
	}

	/**
	 * Advances the statistics one step and comes back a day later; the stop date begins no step, as the run's
	 * last day is its step n (the day count that a replication's results are read at).
	 */
	private void dayStep() {
		Date stop = getEngine().getStopDate();
		if (stop != null && time() >= dateToTime(stop)) {
			return;
		}
		manager.timeStep();
		dayStep.restart(day());
	}

	public ShapeGISMap getGISMap() {
		return gisMap;
	}

	/** A new map point of the location, inside this agent. */
	public PointOnMap add_locations(Location location) {
		PointOnMap point = new PointOnMap(location);
		point.createAndStart(this);
		point.setSpace(this);
		locations.add(point);
		return point;
	}

	/** The map points, in the order added. */
	public List<PointOnMap> getLocations() {
		return Collections.unmodifiableList(locations);
	}

	/** Puts every map point without a place on the map yet onto it. */
	public void updateGIS() {
		boolean changed = false;
		for (PointOnMap point : locations) {
			if (point.getGISLocation() == null) {
				GISPoint gisPoint = new GISPoint(gisMap, true, point.getLatitude(), point.getLongitude());
				point.setLocation(gisPoint);
				gisMap.add(gisPoint);
				changed = true;
			}
		}
		if (changed) {
			gisMap.onMarkupChanged();
		}
	}

	public void setMapSize(int width, int height) {
		this.mapWidth = width;
		this.mapHeight = height;
	}

	/** Plans the scenario event to happen after dt days. */
	public ALXEvent create_ALXEvent(double dt, Event event) {
		return new ALXEvent(dt, event);
	}

	/** Plans the start of the period after dt days. */
	public PeriodStart create_PeriodStart(double dt, TimePeriod period) {
		return new PeriodStart(dt, period);
	}

	/** Plans the end of the period after dt days. */
	public PeriodEnd create_PeriodEnd(double dt, TimePeriod period) {
		return new PeriodEnd(dt, period);
	}

	/** A scenario event: it is listed in the events table and handed to the manager. */
	public class ALXEvent extends DynamicEvent {

		private final Event event;

		ALXEvent(double dt, Event event) {
			super(Main.this, dt, TimeUnits.DAY, false);
			this.event = event;
		}

		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			eventsTable.addRow(new Object[] {event.getName(), DateUtils.DateToLocalDateTime(date()).toString(), time()});
			manager.triggerEvent(event);
		}
	}

	/** The start of a period, handed to the manager. */
	public class PeriodStart extends DynamicEvent {

		private final TimePeriod period;

		PeriodStart(double dt, TimePeriod period) {
			super(Main.this, dt, TimeUnits.DAY, false);
			this.period = period;
		}

		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			manager.periodStart(period);
		}
	}

	/** The end of a period, handed to the manager. */
	public class PeriodEnd extends DynamicEvent {

		private final TimePeriod period;

		PeriodEnd(double dt, TimePeriod period) {
			super(Main.this, dt, TimeUnits.DAY, false);
			this.period = period;
		}

		@AnyLogicInternalCodegenAPI
		@Override
		public void execute() {
			super.execute();
			manager.periodEnd(period);
		}
	}
}
