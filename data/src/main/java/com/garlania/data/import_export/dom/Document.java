/*
 * Collects the tables of one scenario for import or export: single tables and lists grouped by
 * kind, plus the external table definitions. addTables routes tables by their metadata's type.
 * getAllTables flattens everything in a fixed order, which the name lookups follow. The sorted
 * getters put simple object tables first, so objects exist before list tables refer to them.
 * getDocumentVersion reads the version from the first record of the scenario table.
 */
package com.garlania.data.import_export.dom;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;

import lombok.Getter;
import lombok.Setter;

/**
 * The tables of one scenario as they are exported or imported: the scenario settings, the
 * scenario objects, initial states, experiments, project units, unit conversions, icons and the
 * external table definitions.
 */
@Getter
@Setter
public class Document {

	private ScenarioType scenarioType;
	private String name;
	private Table scenarioTable;
	private Table projectUnitsTable;
	private Table projectUnitsConversionsTable;
	private Table iconsTable;
	/**
	 * The lists are final and created here, so callers add to them and never replace them.
	 */
	private final List<Table> persistableTables = new ArrayList<>();
	private final List<Table> initialStateTables = new ArrayList<>();
	private final List<Table> experimentTables = new ArrayList<>();
	private final List<ExternalTableData> externalTables = new ArrayList<>();

	public Document(ScenarioType scenarioType) {
		this.scenarioType = scenarioType;
	}

	public void addPersistableTables(List<Table> tables) {
		persistableTables.addAll(tables);
	}

	public void addExperimentTables(List<Table> tables) {
		experimentTables.addAll(tables);
	}

	public void addExternalTable(ExternalTableData externalTable) {
		externalTables.add(externalTable);
	}

	/**
	 * Puts tables read for the given metadata where its type belongs. A single-table kind (scenario
	 * settings, units, conversions, icons) takes the first of the tables.
	 */
	public void addTables(List<Table> tables, ImportExportTableMetadata<?> metadata) {
		// An empty list changes nothing, so an empty read never clears an earlier single table.
		if (tables.isEmpty()) {
			return;
		}
		switch (metadata.getType()) {
			// A later call for the same single kind replaces the earlier table.
			case SCENARIO -> scenarioTable = tables.get(0);
			case INITIAL_STATE -> initialStateTables.addAll(tables);
			case EXPERIMENT -> experimentTables.addAll(tables);
			case PROJECT_UNIT -> projectUnitsTable = tables.get(0);
			case PROJECT_UNIT_CONVERSION -> projectUnitsConversionsTable = tables.get(0);
			case ICON -> iconsTable = tables.get(0);
			// Every other metadata type counts as an object table.
			default -> persistableTables.addAll(tables);
		}
	}

	public void removePersistableTable(String tableName) {
		// Removes every object table with this name, not only the first.
		persistableTables.removeIf(t -> t.getName().equals(tableName));
	}

	/**
	 * Drops the object, initial state and experiment tables that have no records. The single
	 * tables stay, since every writer writes them.
	 */
	public void removeEmptyTables() {
		persistableTables.removeIf(t -> t.getRecords().isEmpty());
		initialStateTables.removeIf(t -> t.getRecords().isEmpty());
		experimentTables.removeIf(t -> t.getRecords().isEmpty());
	}

	/**
	 * @return every table: scenario settings, objects, initial states, experiments, units,
	 *         conversions and icons, in this order
	 */
	public List<Table> getAllTables() {
		// Missing single tables are null and are dropped by the filter. The list is rebuilt on
		// each call, so changing it does not change the document.
		return Stream.of(Stream.of(scenarioTable), persistableTables.stream(), initialStateTables.stream(),
				experimentTables.stream(), Stream.of(projectUnitsTable, projectUnitsConversionsTable, iconsTable))
				.flatMap(s -> s)
				.filter(Objects::nonNull)
				.collect(Collectors.toList());
	}

	/**
	 * @return the first table with this name, or null
	 */
	public Table getTable(String tableName) {
		// Scans the full list on each call. Because the scenario table comes first, it wins a name
		// clash.
		return getAllTables().stream().filter(t -> t.getName().equals(tableName)).findFirst().orElse(null);
	}

	/**
	 * @return all tables with this name (e.g. one per experiment type)
	 */
	public List<Table> getTables(String tableName) {
		return getAllTables().stream().filter(t -> t.getName().equals(tableName)).collect(Collectors.toList());
	}

	/**
	 * Object tables in import order: tables of whole objects first, so that the list tables after
	 * them find the objects they fill. Otherwise the document order is kept.
	 */
	public List<Table> getSortedPersistableTables() {
		return sortSimpleTablesFirst(persistableTables);
	}

	/**
	 * Experiment tables in import order: the experiment settings first, then their separate pages.
	 */
	public List<Table> getSortedExperimentTables() {
		return sortSimpleTablesFirst(experimentTables);
	}

	private static List<Table> sortSimpleTablesFirst(List<Table> tables) {
		// Stream sorting is stable, so document order is kept within each group. For example, list
		// A, simple B, list C becomes B, A, C.
		return tables.stream()
				.sorted(Comparator.comparingInt(t -> t.isSimpleObjectsTable() ? 0 : 1))
				.collect(Collectors.toList());
	}

	/**
	 * @return the scenario version written in the scenario settings table, or null when the
	 *         document has none
	 */
	public ScenarioVersion getDocumentVersion() {
		// Without a settings record there is no version to read.
		if (scenarioTable == null || scenarioTable.getRecords().isEmpty()) {
			return null;
		}
		// The value is looked up by the property's column name, because records key their values
		// by header rather than by field name.
		ImportExportPropertyMetadata<?> versionProperty = scenarioTable.getSingleMetadata().getPropertyByPropertyName("scenarioVersion");
		if (versionProperty == null) {
			return null;
		}
		IValue value = scenarioTable.getRecords().get(0).getValueByKey(versionProperty.getColumnName());
		Object version = value == null ? null : value.getSingleObjectValue();
		// The value goes to ScenarioVersion.get as text, whatever its cell type.
		return version == null ? null : ScenarioVersion.get(version.toString());
	}
}
