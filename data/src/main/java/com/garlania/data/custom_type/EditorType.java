/*
 * Closed set of editor kinds named by Parameter.type(); ParameterEntity.create copies the chosen
 * constant into the entity's editorType property.
 */
package com.garlania.data.custom_type;

/**
 * Editor used for a custom type {@link Parameter} in the user interface; it also decides the
 * default value and the kind of {@link ParameterEntity} holding the value.
 */
public enum EditorType {
	None,
	StringEditor,
	StringCombo,
	IntEditor,
	DoubleEditor,
	StochasticDoubleEditor,
	SwitchEditor,
	DateEditor,
	DateTimeEditor,
	TimeEditor,
	FolderChooser,
	/**
	 * Shares its simple name with the settings class in this package; inside this enum, the name
	 * used as a value means the constant.
	 */
	DBConnectionProperties,
	CustomerCombo,
	FacilityCombo,
	FactoryCombo,
	SiteCombo,
	SourceCombo,
	DestinationCombo,
	ProductCombo,
	PathCombo,
	VehicleCombo,
	ExternalTableCombo,
	ProductionStateCombo,
	MeasurementUnitTimeEditor,
	MeasurementUnitVolumeEditor,
	DateNumberTable,
	ShippingScheduleTable,
	VehicleNumberTable,
	SiteNumberTable;
}
