// Stand-in for the outside compiled simulation model: an agent collecting the values of one numeric statistic.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.basic.product.Product;
import com.garlania.data.basic.units.MeasurementUnit;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.IStatisticValue;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.ISettings;
import com.garlania.data.statistics.Settings;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.StatisticsValue;
import com.garlania.data.statistics.annotation.ALXStatistics;

import alx_model.Main;

import lombok.Getter;

/**
 * Collects the values of one statistic into the run's statistics container, at the container's current
 * time step. Values given in a unit are converted into the unit the statistic is kept in (the one set with
 * setUnit, else the unit the run's settings give its value type); product quantities are converted from
 * product items. The owner keys (owner type and owner name) come first unless the statistic excludes them.
 */
public class StatisticsDataAgent extends Agent implements IStatisticsAgent {

	private static final System.Logger LOG = System.getLogger(StatisticsDataAgent.class.getName());

	@Getter
	private final String name;
	private final ALXStatistics declaration;
	/** Unit the values are kept in; null means the settings' unit for the value type. */
	private MeasurementUnit unit;
	private IStatistics data;

	public StatisticsDataAgent(ALXStatistics declaration) {
		this.declaration = declaration;
		this.name = declaration.name();
	}

	/**
	 * The statistic as the run's settings know it; a statistic built from the declaration when the
	 * settings do not list it.
	 */
	@Override
	public IStatistics getData() {
		if (data == null) {
			ISettings settings = getSettings();
			IStatistics known = settings == null ? null : settings.getStatistic(name);
			if (known != null) {
				data = known;
			} else {
				Statistics own = new Statistics(name, ExperimentType.SIMULATION);
				own.setValueType(declaration.valueType());
				own.setCollectingType(declaration.collectingType());
				own.setAccumulative(declaration.isAccumulative());
				own.setVisible(declaration.isVisible());
				own.setEnableByDefault(declaration.enableByDefault());
				data = own;
			}
		}
		return data;
	}

	@Override
	public boolean isEnabled() {
		ISettings settings = getSettings();
		if (settings == null) {
			return false;
		}
		IStatistics known = settings.getStatistic(name);
		return known != null && settings.isDirectCollectable(known);
	}

	/** The statistics settings of the run. */
	public ISettings getSettings() {
		Container container = container();
		return container == null ? null : container.getSettings();
	}

	/** Makes the statistic keep its values in the given unit instead of the settings' one. */
	public void setUnit(MeasurementUnit unit) {
		this.unit = unit;
	}

	/** The unit the statistic keeps its values in, or null when it has none. */
	public MeasurementUnit getUnit() {
		if (unit != null) {
			return unit;
		}
		ISettings settings = getSettings();
		return settings instanceof Settings s ? s.getUnit(getData()) : null;
	}

	/** Adds a value given in the unit (null: already in the statistic's unit) for the key values. */
	public void addValue(double value, MeasurementUnit valueUnit, String... keyValues) {
		if (!isEnabled()) {
			return;
		}
		container().addValue(getData(), container().time(), convert(value, valueUnit), keys(keyValues));
	}

	/** Adds a quantity of product items, converted to the statistic's unit, for the key values. */
	public void addValue(double quantity, Product product, String... keyValues) {
		if (!isEnabled()) {
			return;
		}
		container().addValue(getData(), container().time(), convert(quantity, product), keys(keyValues));
	}

	/** Sets the value of the current time step, given in the unit, for the key values. */
	public void setValue(double value, MeasurementUnit valueUnit, String... keyValues) {
		if (!isEnabled()) {
			return;
		}
		set(convert(value, valueUnit), keys(keyValues));
	}

	/** Sets the current time step's quantity of product items for the key values. */
	public void setValue(double quantity, Product product, String... keyValues) {
		if (!isEnabled()) {
			return;
		}
		set(convert(quantity, product), keys(keyValues));
	}

	/**
	 * A level set again in the same step replaces the earlier one, also in a container that adds up what is
	 * set (a replication's).
	 */
	private void set(double value, String[] keys) {
		Container container = container();
		IStatisticValue item = container.getItem(getData(), keys);
		double earlier = container.isSetToAdd() && item instanceof StatisticsValue && item.size() > container.time()
				? item.getValue(container.time()) : 0;
		container.setValue(getData(), container.time() - container.getTimeShift() - 1.0, value - earlier, keys);
	}

	private double convert(double value, MeasurementUnit from) {
		MeasurementUnit to = getUnit();
		if (from == null || to == null || value == 0 || !Double.isFinite(value)) {
			return value;
		}
		try {
			return Main.of(this).scenario().getUnitConverter().convertUnits(value, from, to);
		} catch (RuntimeException e) {
			LOG.log(System.Logger.Level.DEBUG, "Statistic {0}: no conversion {1} -> {2}, value kept", name, from, to);
			return value;
		}
	}

	private double convert(double quantity, Product product) {
		MeasurementUnit to = getUnit();
		if (product == null || to == null || quantity == 0 || !Double.isFinite(quantity)) {
			return quantity;
		}
		try {
			return quantity * product.convertToUnit(to);
		} catch (RuntimeException e) {
			LOG.log(System.Logger.Level.DEBUG, "Statistic {0}: no conversion of {1} to {2}, value kept", name, product, to);
			return quantity;
		}
	}

	private String[] keys(String... keyValues) {
		String[] given = keyValues == null ? new String[0] : keyValues;
		if (declaration.excludeOwnerKey()) {
			return given;
		}
		String[] all = new String[given.length + 2];
		all[0] = Utils.ownerType(this);
		all[1] = Utils.ownerName(this);
		System.arraycopy(given, 0, all, 2, given.length);
		return all;
	}

	private Container container() {
		Main main = Main.of(this);
		return main == null || main.runData == null ? null : main.runData.getStatisticsContainer();
	}
}
