/*
 * Upgrades an imported spreadsheet document model, in place, to the current scenario format before
 * the rest of the import uses it. convert stores the document in a field and then runs a fixed
 * sequence of upgrade steps, each tagged with a target version. A step runs only when the
 * document's version is lower than that target. The steps rename or remap cell values, add or move
 * columns, and split or create tables, using table metadata, localized names and the icon and
 * custom-type managers. Any exception marks the returned ImportResult as FAILED.
 */
package com.garlania.service.business.import_export.excel;

import com.garlania.data.IPersistable;
import com.garlania.data.basic.facility.DCData;
import com.garlania.data.basic.facility.FacilityType;
import com.garlania.data.basic.facility.FactoryData;
import com.garlania.data.basic.facility.OrderReservingPriorityType;
import com.garlania.data.basic.transportation.VehicleType;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.import_export.ImportResult;
import com.garlania.data.import_export.dom.CellType;
import com.garlania.data.import_export.dom.Document;
import com.garlania.data.import_export.dom.IValue;
import com.garlania.data.import_export.dom.MultiValue;
import com.garlania.data.import_export.dom.Property;
import com.garlania.data.import_export.dom.Record;
import com.garlania.data.import_export.dom.SimpleValue;
import com.garlania.data.import_export.dom.Table;
import com.garlania.data.import_export.metadata.ImportExportPropertyMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadata;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataID;
import com.garlania.data.import_export.metadata.ImportExportTableMetadataType;
import com.garlania.data.kpi.KpiMetricDestinationType;
import com.garlania.data.no.constraint.LinearSiteConstraint;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.resource.Messages;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.scenario.ScenarioVersion;
import com.garlania.data.simulation.gate.FacilityGateData;
import com.garlania.data.simulation.model.IFactory;
import com.garlania.data.statistics.StatisticsNames;
import com.garlania.data.util.MutablePair;
import com.garlania.data.util.ReflectionUtil;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.IconManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.import_export.AImportSettings;
import com.garlania.service.business.import_export.ExportUtil;
import com.garlania.service.business.import_export.ImportExportMetaManager;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.meta.table.ColumnData;
import com.garlania.service.meta.table.PersistableColumnData;
import com.garlania.service.meta.table.PersistableTableData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;

@Slf4j
public class ImportDocumentConverter {
	/**
	 * Set on each call to convert and read by every upgrade step, so the steps work only on the
	 * document of the current convert call.
	 */
	private Document document;
	private final TableManager tableManager;
	private final IconManager iconManager;
	/**
	 * Supplies the list of sheet names the user chose to import; the DC/factory split reads it to
	 * decide which of the new tables are added.
	 */
	private final AImportSettings importSettings;
	private final LocalizedMessages localizedMessages;
	private final ImportExportMetaManager importExportMetaManager;
	private final CustomTypeManager customTypeManager;
	
	public ImportDocumentConverter(TableManager tableManager, LocalizedMessages localizedMessages, ImportExportMetaManager importExportMetaManager, CustomTypeManager customTypeManager, AImportSettings importSettings, IconManager iconManager) {
		this.tableManager = tableManager;
		this.localizedMessages = localizedMessages;
		this.importExportMetaManager = importExportMetaManager;
		this.customTypeManager = customTypeManager;
		this.importSettings = importSettings;
		this.iconManager = iconManager;
	}
	
	/**
	 * Runs every step in the listed order against the same document, so later steps see the
	 * changes of earlier ones. Two steps share one target version, for example both 3.3.0 steps,
	 * so both run or both are skipped together. The result always carries the document, even when
	 * a step throws.
	 */
	public ImportResult convert(Document document) {
		this.document = document;
		ImportResult importResult = new ImportResult();
		importResult.setDocument(this.document);
		//Each converter step is called when the document version is lower than the step's target version
		//The order is of importance
		try {
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_0_ALPHA, this::to3_alpha);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_3_0, this::updateStatisticsTo_3_3_0);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_3_0, this::updateGatesTo_3_3_0);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_3_1, this::updateMetricsTo_3_3_1);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_3_1, this::updateDcsAndFactoriesTo_3_3_1);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_4_1, this::updateStatisticsTo_3_4_1);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_4_3, this::updateIconsTo_3_4_3);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_4_3, this::updateSuppliersTo_3_4_3);
			convertImplToVersion(document.getDocumentVersion(), ScenarioVersion.SCENARIO_VERSION_3_4_4, this::updateExpensesTo_3_4_4);
		} catch (Exception e) {
			importResult.setStatus(ImportExportResultStatus.FAILED);
		}
		return importResult;
	}
	
	/**
	 * A step runs only on a strictly lower version. For a document at 3.3.1 with a target of
	 * 3.3.1, compareTo returns 0 and the step is skipped. The boolean a step returns is ignored,
	 * so a step that returns false only stops its own work.
	 */
	private void convertImplToVersion(final ScenarioVersion scenarioVersionFrom, final ScenarioVersion scenarioVersionTo, final BooleanSupplier updateFunction) {
		if (scenarioVersionFrom.compareTo(scenarioVersionTo) < 0) {
			//noinspection ResultOfMethodCallIgnored
			updateFunction.getAsBoolean();
		}
	}
	
	/**
	 * Applies only to NO and SIM scenarios. In both the expense table and the CO2 table it
	 * replaces the old camel-case type codes with the new enum-style names; any other type value
	 * stays as it is.
	 */
	private boolean updateExpensesTo_3_4_4() {
		if (!document.getScenarioType().isOneOf(ScenarioType.NO, ScenarioType.SIM)) {
			return true;
		}
		Table facilityExpensesTable = document.getTable("Facility Expenses");
		if (facilityExpensesTable != null) {
			// For example, a record whose Expense Type is "carryingCost" becomes
			// "FACILITY_EXPENSE_CARRYING_COST".
			Map<String, String> updateMap = Map.of(
					"initialCost", "FACILITY_EXPENSE_INITIAL_COST",
					"closureCost", "FACILITY_EXPENSE_CLOSURE_COST",
					"otherCost", "FACILITY_EXPENSE_OTHER_COST",
					"facilityCost", "FACILITY_EXPENSE_FACILITY_COST",
					"carryingCost", "FACILITY_EXPENSE_CARRYING_COST");
			facilityExpensesTable.getRecords().forEach(record -> {
				MultiValue type = (MultiValue) record.getValueByKey("Expense Type");
				if (type == null) {
					return;
				}
				// A record with no such cell, or with a code not in the map, is skipped, so
				// running this over already-upgraded data changes nothing.
				String updatedTypeValue = updateMap.get((String) type.getSingleObjectValue());
				if (updatedTypeValue == null) {
					return;
				}
				// Replaces the whole value list with a single string value rather than editing the
				// existing entry in place.
				type.setValues(new ArrayList<>(List.of(new SimpleValue(CellType.STRING, updatedTypeValue))));
			});
		}
		Table co2FromFacilitiesTable = document.getTable("CO2 from Facilities");
		if (co2FromFacilitiesTable != null) {
			// The same five old codes map to different names here, because the CO2 table's type
			// column holds emission causes instead of expense types.
			Map<String, String> updateMap = Map.of(
					"initialCost", "CO2_FROM_FACILITY_FROM_FACILITY_OPENING",
					"closureCost", "CO2_FROM_FACILITY_FROM_FACILITY_CLOSURE",
					"otherCost", "CO2_FROM_FACILITY_FROM_OTHER_CAUSE",
					"facilityCost", "CO2_FROM_FACILITY_BY_FACILITY_SIZE",
					"carryingCost", "CO2_FROM_FACILITY_FROM_CARRYING");
			co2FromFacilitiesTable.getRecords().forEach(record -> {
				MultiValue type = (MultiValue) record.getValueByKey("CO2 Emissions");
				if (type == null) {
					return;
				}
				String updatedTypeValue = updateMap.get((String) type.getSingleObjectValue());
				if (updatedTypeValue == null) {
					return;
				}
				type.setValues(new ArrayList<>(List.of(new SimpleValue(CellType.STRING, updatedTypeValue))));
			});
		}
		return true;
	}
	
	/**
	 * Runs for every scenario type. It replaces only the icon colors that still equal the old
	 * default for their facility type with the current system color from the icon manager, and
	 * keeps any color the user customized.
	 */
	private boolean updateIconsTo_3_4_3() {
		Table iconsTable = document.getTable("Icons");
		if (iconsTable == null) {
			return true;
		}
		iconsTable.getRecords().forEach(record -> {
			MultiValue facilityType = (MultiValue) record.getValueByKey("Facility Type");
			MultiValue red = (MultiValue) record.getValueByKey("Red");
			MultiValue green = (MultiValue) record.getValueByKey("Green");
			MultiValue blue = (MultiValue) record.getValueByKey("Blue");
			if (facilityType == null || red == null || green == null || blue == null) {
				return;
			}
			// Components may be stored as decimal text, so they are parsed as double and then
			// truncated. For example, "153.0" becomes 153. Text that is not numeric throws, which
			// convert reports as FAILED.
			int redValue = (int) Double.parseDouble((String) red.getSingleObjectValue());
			int greenValue = (int) Double.parseDouble((String) green.getSingleObjectValue());
			int blueValue = (int) Double.parseDouble((String) blue.getSingleObjectValue());
			int[] iconColor = null;
			// only the old default colors are replaced by the current system colors
			switch ((String) facilityType.getSingleObjectValue()) {
				case "CUSTOMER":
					// Example: a CUSTOMER icon with 0/153/204 is recolored, while 0/153/205 counts
					// as customized and is left unchanged.
					if (redValue != 0 || greenValue != 153 || blueValue != 204) {
						return;
					}
					iconColor = iconManager.getSystemIconColor(FacilityType.CUSTOMER);
					break;
				case "DC":
					if (redValue != 223 || greenValue != 57 || blueValue != 15) {
						return;
					}
					iconColor = iconManager.getSystemIconColor(FacilityType.DC);
					break;
				case "FACTORY":
					if (redValue != 201 || greenValue != 173 || blueValue != 41) {
						return;
					}
					iconColor = iconManager.getSystemIconColor(FacilityType.FACTORY);
					break;
				case "SUPPLIER":
					if (redValue != 102 || greenValue != 153 || blueValue != 0) {
						return;
					}
					iconColor = iconManager.getSystemIconColor(FacilityType.SUPPLIER);
			}
			// A facility type with no case in the switch leaves iconColor null, so the record is
			// left unchanged.
			if (iconColor == null) {
				return;
			}
			// The new components are written back as integer strings, in the order red, green,
			// blue, taken from the returned array.
			red.setValues(new ArrayList<>(List.of(new SimpleValue(CellType.STRING, String.valueOf(iconColor[0])))));
			green.setValues(new ArrayList<>(List.of(new SimpleValue(CellType.STRING, String.valueOf(iconColor[1])))));
			blue.setValues(new ArrayList<>(List.of(new SimpleValue(CellType.STRING, String.valueOf(iconColor[2])))));
		});
		return true;
	}
	
	/**
	 * Applies only to NO and SIM scenarios. It adds the localized "initially opened" column to the
	 * Suppliers sheet and sets it to TRUE for every existing supplier, so suppliers from older
	 * files keep starting as open.
	 */
	private boolean updateSuppliersTo_3_4_3() {
		if (!document.getScenarioType().isOneOf(ScenarioType.NO, ScenarioType.SIM)) {
			return true;
		}
		Table suppliersTable = document.getTable("Suppliers");
		if (null == suppliersTable) {
			// Returns false when the sheet is absent. convert ignores that result, so the import
			// simply goes on.
			return false;
		}
		// The column is looked up by its localized name, so when the sheet already has it, for
		// example after an earlier upgrade, the step does nothing.
		String initiallyOpenedPropertyName = localizedMessages.getMessage(Messages.TableManager_InitiallyOpened);
		Property initiallyOpenProperty = suppliersTable.getPropertyByName(initiallyOpenedPropertyName);
		if (null != initiallyOpenProperty) {
			//property doesn't need to be created
			return true;
		}
		
		var properties = new ArrayList<>(suppliersTable.getProperties());
		int locationIdx = -1;
		// The location column is matched by property id, not by display name, against the
		// localized text for this key.
		String locationPropertyId = localizedMessages.getMessage("i18n-TableManager_Location");
		for (int i = 0; i < properties.size(); i += 1) {
			if (locationPropertyId.equals(properties.get(i).getId())) {
				locationIdx = i;
				break;
			}
		}
		Property newProperty = new Property(initiallyOpenedPropertyName, null);
		// With properties [ID, Name, Location, Capacity], locationIdx is 2 and the new column is
		// inserted at index 3, before Capacity. When Location is missing or is the last column,
		// the new column is appended.
		if (locationIdx >= 0 && locationIdx < properties.size() - 1) {
			properties.add(locationIdx + 1, newProperty);
		} else {
			properties.add(newProperty);
		}
		suppliersTable.setProperties(properties);
		// The width is set only when the table already has a width map.
		if (null != suppliersTable.getPropertiesWidthMap()) {
			suppliersTable.setPropertyWidth(newProperty, 1);
		}
		// Each record gets its own MultiValue, so later edits to one supplier's cell do not affect
		// the others.
		for (Record record : suppliersTable.getRecords()) {
			MultiValue value = new MultiValue();
			value.addValue(new SimpleValue(CellType.BOOLEAN, Boolean.TRUE));
			
			record.getValues().put(newProperty.getId(), value);
		}
		return true;
	}
	
	/**
	 * Applies only to SIM scenarios. The first pass moves the three production statistics from a
	 * per-product breakdown to a per-production-line breakdown and renames "Production
	 * Utilization". The second pass clears the details and filters of the table-style statistics.
	 * The sub-steps must keep their order, because the dashboard pass looks up statistics by their
	 * old name and reads details that the settings pass has already changed.
	 */
	private boolean updateStatisticsTo_3_4_1() {
		if (document.getScenarioType().isOneOf(ScenarioType.SIM)) {
			List<String> targetStatistics = List.of("Production Line Idle Time", "Production Line Busy Time", "Production Utilization");
			document.getTables("Experiment Statistics Settings").forEach(experimentStatisticsTable -> experimentStatisticsTable.getRecords().forEach(statistics -> {
				// The statistic name is the first additional key of each settings record; a record
				// without additional keys would throw here.
				String name = statistics.getAdditionalKeys().get(0);
				if (!targetStatistics.contains(name)) {
					return;
				}
				MultiValue details = (MultiValue) statistics.getValueByKey("details");
				// When a statistic has no details, the step returns before the filters are
				// touched, so its filters stay as they are.
				if (details == null || details.isEmpty()) {
					return;
				}
				// Example: details [PRODUCT, SITE] become [SITE, PRODUCTION_LINE], and for
				// "Production Utilization" they become [SITE, PRODUCTION_LINE, OBJECT_TYPE].
				ArrayList<SimpleValue> updatedDetails = new ArrayList<>(details.getValues().stream().filter(d -> !d.getObject().equals("PRODUCT")).toList());
				updatedDetails.add(new SimpleValue(CellType.STRING, "PRODUCTION_LINE"));
				if (name.equals("Production Utilization")) {
					updatedDetails.add(new SimpleValue(CellType.STRING, "OBJECT_TYPE"));
				}
				details.setValues(updatedDetails);
				MultiValue filters = (MultiValue) statistics.getValueByKey("filters");
				if (filters == null) {
					return;
				}
				// filters are stored as key/value pairs
				ArrayList<SimpleValue> updatedFilters = new ArrayList<>();
				// Reads the key at i and the value at i + 1, so the list must have an even number
				// of entries. Example: [PRODUCT, p1, SITE, s1] becomes [SITE, s1].
				for (int i = 0; i < filters.getValues().size(); i += 2) {
					if (!filters.getValues().get(i).getObject().equals("PRODUCT")) {
						updatedFilters.add(filters.getValues().get(i));
						updatedFilters.add(filters.getValues().get(i + 1));
					}
				}
				filters.setValues(updatedFilters);
			}));
			// Dashboards are handled after the settings so that the key lookup below sees the
			// already-upgraded details of the three target statistics.
			document.getTables("Experiment Dashboards").forEach(experimentDashboardTable -> experimentDashboardTable.getRecords().forEach(chart -> {
				MultiValue statistics = (MultiValue) chart.getValueByKey("statistics");
				if (statistics == null) {
					return;
				}
				// Only charts that show at least one of the three target statistics are changed.
				// Both the upper-case and the capitalized product key are removed from their
				// detail keys.
				boolean chartContainsTargetStatistics = statistics.getValues().stream().map(SimpleValue::getObject).anyMatch(s -> targetStatistics.contains((String) s));
				if (!chartContainsTargetStatistics) {
					return;
				}
				MultiValue details = (MultiValue) chart.getValueByKey("detailKeys");
				if (details != null) {
					List<SimpleValue> updatedDetailsList = details.getValues().stream().filter(d -> !d.getObject().equals("PRODUCT") && !d.getObject().equals("Product")).toList();
					details.setValues(updatedDetailsList);
				}
				MultiValue filters = (MultiValue) chart.getValueByKey("filters");
				if (filters != null && !filters.isEmpty()) {
					// Collects the detail keys of every statistic in the chart. Each statistic's
					// settings record is found in the settings table whose additional keys contain
					// the dashboard's first additional key, the experiment type. A statistic with
					// no matching table or record adds no keys.
					Set<Object> chartKeysSet = statistics.getValues().stream().map(s -> {
						String chartExperimentType = experimentDashboardTable.getAdditionalKeys().get(0);
						Table experimentStatisticsTable = document.getTables("Experiment Statistics Settings").stream().filter(t -> t.getAdditionalKeys().contains(
								chartExperimentType)).findFirst().orElse(null);
						if (experimentStatisticsTable == null) {
							return new ArrayList<>();
						}
						Record experimentStatisticsRecord = experimentStatisticsTable.getRecords().stream().filter(r -> r.getAdditionalKeys().contains(
								(String) s.getObject())).findFirst().orElse(null);
						if (experimentStatisticsRecord == null) {
							return new ArrayList<>();
						}
						MultiValue keys = (MultiValue) experimentStatisticsRecord.getValueByKey("details");
						if (keys != null && !keys.isEmpty()) {
							return keys.getValues().stream().map(SimpleValue::getObject).toList();
						}
						return new ArrayList<>();
					}).flatMap(Collection::stream).collect(Collectors.toSet());
					// At this point the target statistics no longer carry PRODUCT, so a product
					// key in the set comes from another statistic in the same chart, which still
					// needs the product filter.
					boolean chartContainsOtherProductKeyStatistics = chartKeysSet.contains("PRODUCT") || chartKeysSet.contains("Product");
					ArrayList<SimpleValue> updatedFiltersList = new ArrayList<>();
					for (int i = 0; i < filters.getValues().size(); i += 2) {
						Object filter = filters.getValues().get(i).getObject();
						// This reads as (not PRODUCT and not Product) or still-needed. For
						// example, [PRODUCT, p1, SITE, s1] becomes [SITE, s1] unless another
						// statistic in the chart still breaks down by product, in which case both
						// pairs are kept.
						if (!filter.equals("PRODUCT") && !filter.equals("Product") || chartContainsOtherProductKeyStatistics) {
							updatedFiltersList.add(filters.getValues().get(i));
							updatedFiltersList.add(filters.getValues().get(i + 1));
						}
					}
					filters.setValues(updatedFiltersList);
				}
			}));
			// The rename runs only after both passes above, because the dashboard lookup matches
			// settings records by the old name "Production Utilization".
			document.getTables("Experiment Statistics Settings").forEach(experimentStatisticsTable -> experimentStatisticsTable.getRecords().forEach(statistics -> {
				String name = statistics.getAdditionalKeys().get(0);
				if (name.equals("Production Utilization")) {
					statistics.getAdditionalKeys().set(0, "Production Line Utilization");
				}
			}));
			// Renames the statistic inside each chart so that it still matches the renamed
			// settings record.
			document.getTables("Experiment Dashboards").forEach(experimentDashboardTable -> experimentDashboardTable.getRecords().forEach(chart -> {
				MultiValue statistics = (MultiValue) chart.getValueByKey("statistics");
				if (statistics == null) {
					return;
				}
				statistics.getValues().forEach(s -> {
					if (s.getObject().equals("Production Utilization")) {
						s.setObject("Production Line Utilization");
					}
				});
			}));
		}
		
		// Table-style statistics have no details or filters in the new format. Any leftover values
		// are cleared both in the settings and in every chart that shows one of these tables.
		if (document.getScenarioType().isOneOf(ScenarioType.SIM)) {
			List<String> targetStatistics = List.of("Orders Table", "Shipments Table", "Shipment Schedule Table", "Events Table", "Production Orders Table", "Production Orders Schedule Table", "Production Lines Table");
			
			// Only the first additional key is compared, so the record must name the statistic
			// exactly as listed, including the " Table" suffix.
			document.getTables("Experiment Statistics Settings").forEach(experimentStatisticsTable -> experimentStatisticsTable.getRecords().stream().filter(statistics -> targetStatistics.contains(statistics.getAdditionalKeys().get(0))).forEach(statistics -> {
				MultiValue details = (MultiValue) statistics.getValueByKey("details");
				if (details != null && !details.getValues().isEmpty()) {
					details.setValues(new ArrayList<>());
				}
				MultiValue filters = (MultiValue) statistics.getValueByKey("filters");
				if (filters != null && !filters.getValues().isEmpty()) {
					filters.setValues(new ArrayList<>());
				}
			}));
			// A chart is cleared when any one of its statistics is a table statistic, even if it
			// shows other statistics too.
			document.getTables("Experiment Dashboards").forEach(experimentsDashboardsTable -> experimentsDashboardsTable.getRecords().forEach(chart -> {
				MultiValue statistics = (MultiValue) chart.getValueByKey("statistics");
				if (statistics == null || statistics.getValues().isEmpty()) {
					return;
				}
				if (!statistics.getValues().stream().map(s -> (String) s.getObject()).anyMatch(targetStatistics::contains)) {
					return;
				}
				MultiValue details = (MultiValue) chart.getValueByKey("detailKeys");
				if (details != null && !details.getValues().isEmpty()) {
					details.setValues(new ArrayList<>());
				}
				MultiValue filters = (MultiValue) chart.getValueByKey("filters");
				if (filters != null && !filters.getValues().isEmpty()) {
					filters.setValues(new ArrayList<>());
				}
			}));
		}
		
		return true;
	}
	
	/**
	 * Splits the combined "DCs and Factories" sheet into separate DC and factory tables built from
	 * the current metadata. The original Record objects are moved into the new tables, not copied.
	 * If either new table cannot be built, it returns false and leaves the combined sheet in
	 * place.
	 */
	private boolean updateDcsAndFactoriesTo_3_3_1() {
		Table dcsAndFactoriesTable = document.getTable("DCs and Factories");
		if (dcsAndFactoriesTable != null) {
			Table dcsTable = createDocumentTableFromExistingMetadata(DCData.class);
			Table factoriesTable = createDocumentTableFromExistingMetadata(FactoryData.class);
			if (dcsTable == null || factoriesTable == null) {
				return false;
			}
			Table iconsTable = document.getTable("Icons");
			List<Record> dcsRecords = new ArrayList<>();
			List<Record> factoriesRecords = new ArrayList<>();
			// A record counts as a factory when its Type names a custom class extending IFactory,
			// or when its icon's facility type is FACTORY. Every other record, including one with
			// no icon match, becomes a DC. A record without a Type cell throws.
			for (Record record : dcsAndFactoriesTable.getRecords()) {
				String type = (String) record.getValues().get("Type").getSingleObjectValue();
				Class<?> customTypeClass = customTypeManager.getClassBySimpleName(type);
				if (customTypeClass != null && ReflectionUtil.isClassExtends(customTypeClass, IFactory.class)) {
					factoriesRecords.add(record);
				} else {
					FacilityType facilityType = getSiteTypeByIcon(record, iconsTable);
					if (FacilityType.FACTORY == facilityType) {
						factoriesRecords.add(record);
					} else {
						dcsRecords.add(record);
					}
				}
			}
			dcsTable.setRecords(dcsRecords);
			factoriesTable.setRecords(factoriesRecords);
			// In SIM scenarios every moved record also gets orderReservingPriority set to EQUAL,
			// stored under the column name the metadata gives for that property.
			if (document.getScenarioType().isOneOf(ScenarioType.SIM)) {
				ImportExportPropertyMetadata<?> dcsProperty = dcsTable.getSingleMetadata().getPropertyByPropertyName("orderReservingPriority");
				ImportExportPropertyMetadata<?> factoriesProperty = factoriesTable.getSingleMetadata().getPropertyByPropertyName("orderReservingPriority");
				dcsTable.getRecords().forEach(record -> {
					MultiValue value = new MultiValue();
					value.addValue(new SimpleValue(CellType.STRING, OrderReservingPriorityType.EQUAL));
					record.getValues().put(dcsProperty.getColumnName(), value);
				});
				factoriesTable.getRecords().forEach(record -> {
					MultiValue value = new MultiValue();
					value.addValue(new SimpleValue(CellType.STRING, OrderReservingPriorityType.EQUAL));
					record.getValues().put(factoriesProperty.getColumnName(), value);
				});
			}
			// The combined sheet is removed in every case. Each new table is added only when no
			// sheet filter is set or when the filter names it, so with a filter of just
			// "Factories" the DC records are dropped.
			document.removePersistableTable("DCs and Factories");
			List<String> sheetsToImport = importSettings.getSheetsToImport();
			if (sheetsToImport.isEmpty() || sheetsToImport.contains("Distribution Centers")) {
				document.addPersistableTables(List.of(dcsTable));
			}
			if (sheetsToImport.isEmpty() || sheetsToImport.contains("Factories")) {
				document.addPersistableTables(List.of(factoriesTable));
			}
		}
		return true;
	}
	
	/**
	 * Finds the facility type of the icon the record refers to. It returns null when there is no
	 * icons table, the record has no Icon cell, no icon record has a matching id, or the matching
	 * icon has no Facility Type.
	 */
	private FacilityType getSiteTypeByIcon(Record record, Table iconsTable) {
		if (null == iconsTable) {
			return null;
		}
		MultiValue iconValue = (MultiValue) record.getValueByKey("Icon");
		if (null == iconValue) {
			return null;
		}
		// Both ids are compared as trimmed string forms, so " 3" and "3" match.
		String iconId = String.valueOf((Object) iconValue.getSingleObjectValue()).trim();
		return iconsTable.getRecords()
				.stream()
				.filter(iconRecord -> {
					MultiValue id = (MultiValue) iconRecord.getValueByKey("id");
					return null != id && (iconId.equals(String.valueOf((Object) id.getSingleObjectValue()).trim()));
				})
				.findFirst()
				.map(iconRecord -> (MultiValue) iconRecord.getValueByKey("Facility Type"))
				.map(ft -> FacilityType.valueOf(String.valueOf((Object) ft.getSingleObjectValue()).toUpperCase()))
				.orElse(null);
	}
	
	/**
	 * Creates the gate vehicle-types child table from the SIM gate table metadata and moves each
	 * gate's single "Vehicle Type" cell into it as one row per gate. It then drops that column
	 * from the gate sheet. When there is no gate sheet, an empty child table is still added.
	 */
	private boolean updateGatesTo_3_3_0() throws RuntimeException {
		PersistableTableData<FacilityGateData> facilityGatesPTD = TableManager.getTableData(ScenarioType.SIM, FacilityGateData.class);
		
		PersistableColumnData<FacilityGateData> vehicleTypesPCD = facilityGatesPTD.getProperties().stream().filter(pcd -> pcd.getPropertyName().equals("vehicleTypes")).findFirst().orElse(null);
		if (vehicleTypesPCD == null) {
			return false;
		}
		
		ImportExportTableMetadataID vehicleTypesID = new ImportExportTableMetadataID(facilityGatesPTD.getDataClass(), vehicleTypesPCD.getPropertyName());
		String columnName = this.localizedMessages.getMessage("VT");
		String translatedTableName = this.localizedMessages.getMessage(facilityGatesPTD.getTableDisplayName());
		// The child table's name is the translated gate table name, then a space, then the
		// translated column label; its reference column is the translated gate table name followed
		// by the translated "ID".
		String newTableName = translatedTableName + " " + this.localizedMessages.getMessage(columnName);
		String referenceColumnName = translatedTableName + " " + this.localizedMessages.getMessage("ID");
		// The row type is the generic element type of the vehicleTypes field: a pair holding the
		// gate reference and the vehicle type.
		Class<MutablePair<String, VehicleType>> genericClass = ReflectionUtil.getGenericClass(ReflectionUtil.getField(vehicleTypesPCD.getPropertyName(), facilityGatesPTD.getDataClass()));
		ImportExportTableMetadata<MutablePair<String, VehicleType>> tableMetadata = ImportExportTableMetadata.create(vehicleTypesID, newTableName, ImportExportTableMetadataType.PERSISTABLE);
		// The reference column reads and writes the pair's first element as a String.
		tableMetadata.addProperty(referenceColumnName).setGetter(MutablePair::getFirst).setSetter((p, v) -> p.setFirst((String) v)).setType(String.class);
		tableMetadata.setDataClass(genericClass);
		
		// Import is always allowed for this table, whatever the import settings say.
		tableMetadata.setIsAllowedForImport(() -> true);
		
		ImportExportPropertyMetadata<MutablePair<String, VehicleType>> vehicleProperty = tableMetadata.addProperty("Contents");
		// The Contents column is bound to the vehicleTypes property and reads and writes the
		// "Contents" property of the pair's second element through PropertyUtil.
		vehicleProperty.setPropertyName(tableMetadata.getId().getPropertyName()).setGetter(p -> PropertyUtil.getPropertyValue(p.getSecond(), "Contents")).setSetter((p, v) -> PropertyUtil.setPropertyValue(p.getSecond(), "Contents", v)).setType(String.class);
		
		// The column widths are set here, so this table always has a width map.
		Table gateVehicleTypesTable = new Table(document, List.of(tableMetadata));
		Property gatesIDProperty = new Property(referenceColumnName, null);
		Property vehicleIDProperty = new Property("Contents", null);
		
		gateVehicleTypesTable.setProperties(List.of(gatesIDProperty, vehicleIDProperty));
		gateVehicleTypesTable.setPropertyWidth(gatesIDProperty, 1);
		gateVehicleTypesTable.setPropertyWidth(vehicleIDProperty, 1);
		
		Table documentGateTable = document.getTable(this.localizedMessages.getMessage(facilityGatesPTD.getTableDisplayName()));
		if (documentGateTable != null) {
			List<Record> newRecords = new ArrayList<>();
			// Example: a gate row with ID "G1" and Vehicle Type "Truck" becomes a child row whose
			// reference column holds "G1" and whose Contents holds "Truck", both as strings. Each
			// gate row must have both cells.
			for (Record record : documentGateTable.getRecords()) {
				Record vgRecord = new Record();
				Map<String, IValue> vgRecordValues = vgRecord.getValues();
				MultiValue gateIDValue = new MultiValue();
				gateIDValue.addValue(new SimpleValue(CellType.STRING, record.getValues().get("ID").getSingleObjectValue()));
				MultiValue vehicleIDValue = new MultiValue();
				vehicleIDValue.addValue(new SimpleValue(CellType.STRING, record.getValues().get("Vehicle Type").getSingleObjectValue()));
				vgRecordValues.put(gatesIDProperty.getId(), gateIDValue);
				vgRecordValues.put(vehicleIDProperty.getId(), vehicleIDValue);
				newRecords.add(vgRecord);
			}
			gateVehicleTypesTable.setRecords(newRecords);
			String columnNameToCut = "Vehicle Type";
			// The column is removed from every record's values, from the property list and, when
			// there is one, from the width map, so the gate sheet no longer shows it anywhere.
			documentGateTable.getRecords().forEach(record -> record.getValues().remove(columnNameToCut));
			Property vehicleTypeProperty = documentGateTable.getPropertyByName(columnNameToCut);
			documentGateTable.getProperties().remove(vehicleTypeProperty);
			if (null != documentGateTable.getPropertiesWidthMap()) {
				documentGateTable.getPropertiesWidthMap().remove(vehicleTypeProperty);
			}
		} else {
			gateVehicleTypesTable.setRecords(new ArrayList<>());
		}
		// The child table is added whether or not a gate sheet was found.
		document.addPersistableTables(List.of(gateVehicleTypesTable));
		return true;
	}
	
	/**
	 * Applies only to NO and GFA scenarios. It appends " Table" to the trimmed name of each
	 * statistic, both in the settings records' additional keys and in the dashboards' statistic
	 * lists. For example, "Orders " becomes "Orders Table". Every additional key of a settings
	 * record gets the suffix, not only the first.
	 */
	private boolean updateStatisticsTo_3_3_0() throws RuntimeException {
		if (document.getScenarioType().isOneOf(ScenarioType.NO, ScenarioType.GFA)) {
			document.getTables("Experiment Statistics Settings").forEach(experimentStatisticsTable -> experimentStatisticsTable.getRecords().forEach(r -> r.setAdditionalKeys(r.getAdditionalKeys().stream().map(k -> String.format("%s Table",
					StringUtils.trim(k))).toList())));
			document.getTables("Experiment Dashboards").forEach(experimentsDashboardsTable -> experimentsDashboardsTable.getRecords().stream().map(r -> (MultiValue) r.getValueByKey("statistics")).filter(
					Objects::nonNull).forEach(value -> value.getValues().forEach(v -> v.setObject(String.format("%s Table", StringUtils.trim(v.getObject().toString()))))));
		}
		return true;
	}
	
	private boolean updateMetricsTo_3_3_1() throws RuntimeException {
		List<Table> kpiTables = document.getTables("Experiment Metrics");
		for (Table kpiTable : kpiTables) {
			if (kpiTable != null) {
				// Every metric record in every metrics table gets destination DASHBOARD, replacing
				// any value already in that cell.
				kpiTable.getRecords().stream().map(Record::getValues).forEach(kpiTableRecordValues -> {
					MultiValue multiValue = new MultiValue();
					multiValue.addValue(new SimpleValue(CellType.STRING, KpiMetricDestinationType.DASHBOARD));
					kpiTableRecordValues.put("destination", multiValue);
				});
			}
		}
		return true;
	}
	
	/**
	 * Renames the old "Stock Safety Penalty" column of the NO product-storage sheet to the
	 * localized label of the safetyPenalty property. It also turns the risk-analysis target
	 * statistic from a StatisticsNames constant name into that constant's localized text.
	 */
	private boolean to3_alpha() throws RuntimeException {
		var tableManager = this.tableManager;
		PersistableTableData<LinearSiteConstraint> productStoragesTable = TableManager.getTableData(ScenarioType.NO, LinearSiteConstraint.class);
		ColumnData<LinearSiteConstraint> ssPenaltyColumnData = productStoragesTable.getColumn("safetyPenalty");
		
		String oldColumnName = "Stock Safety Penalty";
		
		Table documentTable = document.getTable(this.localizedMessages.getMessage(productStoragesTable.getTableDisplayName()));
		if (documentTable != null) {
			// When the sheet exists it is assumed to have the old column; a missing column leaves
			// the property null and the next line throws, which convert reports as FAILED.
			var documentTableProperty = documentTable.getPropertyByName(oldColumnName);
			documentTableProperty.setId(this.localizedMessages.getMessage(ssPenaltyColumnData.getPropertyText()));
			documentTable.getRecords().forEach(record -> {
				// Each record's value is moved from the old key to the new id, so the record's
				// keys match the renamed property. Records without the old key are left as they
				// are.
				Entry<String, IValue> propertyEntry = record.getValues().entrySet().stream().filter(entry -> entry.getKey().equals(oldColumnName)).findAny().orElse(null);
				if (propertyEntry != null) {
					var value = propertyEntry.getValue();
					record.getValues().remove(propertyEntry.getKey());
					record.getValues().put(documentTableProperty.getId(), value);
				}
			});
		}
		// The risk-analysis experiment is found by its "Experiments" table name together with the
		// localized experiment name among the table's additional keys.
		var riskAnalysisTable = document.getExperimentTables().stream().filter(table -> table.getAdditionalKeys().contains(this.localizedMessages.getMessage(Messages.Experiment_RiskAnalysisExperiment)) && table.getName().equals("Experiments")).findAny().orElse(null);
		if (riskAnalysisTable != null) {
			var targetStatName = (MultiValue) riskAnalysisTable.getRecords().get(0).getValueByKey("targetStatName");
			try {
				// The stored text is the name of a public static field of StatisticsNames. The
				// field's value is used as a message key, and its translation replaces the first
				// cell value. An unknown name is only logged, and the cell keeps its old text.
				var fieldValue = StatisticsNames.class.getField(targetStatName.getSingleObjectValue().toString()).get(null).toString();
				((SimpleValue) targetStatName.getValues().get(0)).setObject(this.localizedMessages.getMessage(fieldValue));
			} catch (IllegalAccessException | NoSuchFieldException e) {
				log.error(e.getMessage(), e);
			}
		}
		
		return true;
	}
	
	/**
	 * Builds an empty document table bound to the current import metadata of the given persistable
	 * class. It returns null when the class has no table data for this scenario type or when no
	 * metadata matches the localized table name.
	 */
	private Table createDocumentTableFromExistingMetadata(Class<? extends IPersistable> cls) {
		PersistableTableData<?> persistableTableData = TableManager.getTableData(document.getScenarioType(), cls);
		if (persistableTableData == null) {
			return null;
		}
		String tableName = localizedMessages.getMessage(persistableTableData.getTableDisplayName());
		// Metadata matches on either its plain table name or its exportable Excel sheet name. The
		// first match in the map's iteration order is used.
		var metadata = importExportMetaManager.getTableMetadataByIdMap(document.getScenarioType()).values().stream().filter(md -> {
			String exportName = ExportUtil.getExportableExcelTableName(md.getTableName(), md.getId());
			return md.getTableName().equals(tableName) || exportName.equals(tableName);
		}).findFirst().orElse(null);
		if (metadata == null) {
			return null;
		}
		// Records start as an empty list, so the caller can fill the table with setRecords without
		// any stale rows.
		Table table = new Table(document, (ImportExportTableMetadata) metadata);
		table.setRecords(new ArrayList<>());
		
		return table;
	}
}
