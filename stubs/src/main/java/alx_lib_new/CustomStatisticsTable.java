// Stand-in for the outside compiled simulation model: an agent collecting the rows of one custom table statistic.
package alx_lib_new;

import com.anylogic.engine.Agent;
import com.garlania.data.experiment.ExperimentType;
import com.garlania.data.statistics.Container;
import com.garlania.data.statistics.CustomTableData;
import com.garlania.data.statistics.CustomTableDataRow;
import com.garlania.data.statistics.CustomTableDataRowEntity;
import com.garlania.data.statistics.IStatistics;
import com.garlania.data.statistics.ISettings;
import com.garlania.data.statistics.Statistics;
import com.garlania.data.statistics.annotation.CustomTable;

import java.util.Arrays;
import java.util.Objects;

import alx_model.Main;

import lombok.Getter;

/**
 * Adds rows to a table of the run's statistics container. Each owner (facility, or the model as a whole)
 * fills a table of its own; its name is shown with the rows unless the table excludes the owner key.
 */
public class CustomStatisticsTable extends Agent implements IStatisticsAgent {

	@Getter
	private final String name;
	private final CustomTable declaration;
	private IStatistics data;
	private CustomTableData table;

	public CustomStatisticsTable(CustomTable declaration) {
		this.declaration = declaration;
		this.name = declaration.name();
	}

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

	public ISettings getSettings() {
		Container container = container();
		return container == null ? null : container.getSettings();
	}

	public void addRow(Object[] row) {
		addRow(new CustomTableDataRow(Arrays.asList(row)));
	}

	/** Appends the row to this owner's table; nothing happens while the table is not collected. */
	public void addRow(CustomTableDataRow row) {
		if (!isEnabled()) {
			return;
		}
		CustomTableData target = table();
		target.getCustomtabledatarowentity().add(new CustomTableDataRowEntity(target, row, null, null, null));
	}

	/** Number of rows added to this owner's table. */
	public int getRowCount() {
		return table == null ? 0 : table.getRowCount();
	}

	private CustomTableData table() {
		if (table == null) {
			Container container = container();
			String owner = declaration.excludeOwnerKey() ? null : Utils.ownerName(this);
			table = container.getCustomTableData(name).stream()
					.filter(t -> Objects.equals(t.getOwnerName(), owner))
					.findFirst()
					.orElse(null);
			if (table == null) {
				table = new CustomTableData(name);
				table.setOwnerName(owner);
				table.setShowName(owner != null);
				container.addCustomTable(table);
			}
		}
		return table;
	}

	private Container container() {
		Main main = Main.of(this);
		return main == null || main.runData == null ? null : main.runData.getStatisticsContainer();
	}
}
