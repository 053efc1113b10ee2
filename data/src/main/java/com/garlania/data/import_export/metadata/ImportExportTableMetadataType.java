package com.garlania.data.import_export.metadata;

/**
 * Which part of a document a table belongs to.
 */
public enum ImportExportTableMetadataType {
	/** The scenario settings table. */
	SCENARIO,
	/** Scenario objects and their list tables. */
	PERSISTABLE,
	/** Initial states and the objects they hold. */
	INITIAL_STATE,
	/** Experiment settings and their separate pages. */
	EXPERIMENT,
	/** The project units in use. */
	PROJECT_UNIT,
	/** The conversion rules between project units. */
	PROJECT_UNIT_CONVERSION,
	/** The facility icons. */
	ICON
}
