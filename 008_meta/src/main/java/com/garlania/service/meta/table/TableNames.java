/*
 * Maps the string keys declared as constants here to the display names held in Messages fields,
 * and translates in both directions. Every key lives in one private static map that is filled once
 * when the class loads. getValueByConstant and getName look a key up directly, while
 * getConstantByValue scans the map for a matching value. All three return their input, or the
 * table's class name, when nothing matches, so callers can pass either form through without
 * checking it first.
 */
package com.garlania.service.meta.table;

import com.garlania.data.resource.Messages;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores names used in meta tables.
 *
 */
public class TableNames {
	
    /**
     * The string value of each constant, not its Java name, is the map key. For example,
     * Locations_TableName looks up "Location_TableName" and FacilityCO2_TableName looks up
     * "Facility_CO2", so code that stores or compares these keys must use the literal values.
     */
    public static final String FacilityCO2_TableName = "Facility_CO2";
	public static final String AssetsConstraint_TableName = "AssetsConstraint_TableName";
	public static final String BOM_TableName = "BOM_TableName";
	public static final String CustomerData_TableName = "CustomerData_TableName";
	/**
	 * The GFA, NO and SIM variants are separate keys, but the map gives them the same display
	 * name, so a reverse lookup cannot tell them apart.
	 */
	public static final String DemandDataGFA_TableName = "DemandDataGFA_TableName";
	public static final String DemandDataNO_TableName = "DemandDataNO_TableName";
    public static final String DemandDataSIM_TableName = "DemandDataSIM_TableName";
	public static final String DemandForecast_TableName = "DemandForecast_TableName";
	public static final String Event_TableName = "Event_TableName";
	public static final String FacilityExpense_TableName = "FacilityExpense_TableName";
	public static final String FacilityGateData_TableName = "FacilityGateData_TableName";
	public static final String FacilityGroup_TableName = "FacilityGroup_TableName";
	public static final String InventoryPolicy_TableName = "InventoryPolicy_TableName";
	public static final String LinearFlowConstraint_TableName = "LinearFlowConstraint_TableName";
    public static final String ObjectiveFunctionMembers_TableName = "ObjectiveFunctionMembers_TableName";

    public static final String LinearSiteConstraint_TableName = "LinearSiteConstraint_TableName";
	public static final String Locations_TableName = "Location_TableName";
	public static final String LocationList_TableName = "LocationList_TableName";
	public static final String MeasurementUnit_TableName = "MeasurementUnit_TableName";
	public static final String MeasurementUnitsConversionRule_TableName = "MeasurementUnitsConversionRule_TableName";
	public static final String MilkRunData_TableName = "MilkRunData_TableName";
	public static final String OrderingRule_TableName = "OrderingRule_TableName";
	public static final String PathDataNO_TableName = "PathDataNO_TableName";
    public static final String PathDataSIM_TableName = "PathDataSIM_TableName";
	public static final String PathSelectionMode_TableName = "PathSelectionMode_TableName";
	public static final String ProcessingDataCost_TableName = "ProcessingDataCost_TableName";
	public static final String ProcessingDataTime_TableName = "ProcessingDataTime_TableName";
	public static final String ProcessingDataCO2_TableName = "ProcessingDataCO2_TableName";
	public static final String ProductsGFA_TableName = "ProductGFA_TableName";
	public static final String ProductsNO_TableName = "ProductNO_TableName";
	public static final String ProductsSIM_TableName = "ProductSIM_TableName";
	   public static final String ProductGroup_TableName = "ProductGroup_TableName";
	public static final String ProductionBatch_TableName = "ProductionBatch_TableName";
	public static final String LinearProductionConstraintTableName = "LinearProductionConstraintTableName";
	public static final String ProductionPolicySIM_TableName = "ProductionPolicySIM_TableName";
	public static final String SaleBatchNO_TableName = "SaleBatchNO_TableName";
    public static final String SaleBatchSIM_TableName = "SaleBatchSIM_TableName";
	public static final String SiteChangeState_TableName = "SiteChangeState_TableName";
	public static final String DCDataGFA_TableName = "DCDataGFA_TableName";
	public static final String DCDataNO_TableName = "DCDataNO_TableName";
    public static final String DCDataSIM_TableName = "DCDataSIM_TableName";
	public static final String FactoryDataGFA_TableName = "FactoryDataGFA_TableName";
	public static final String FactoryDataNO_TableName = "FactoryDataNO_TableName";
    public static final String FactoryDataSIM_TableName = "FactoryDataSIM_TableName";
	public static final String SourcingData_TableName = "SourcingData_TableName";
	public static final String SourcingDataGFA_TableName = "SourcingDataGFA_TableName";
	public static final String SupplierData_TableName = "SupplierData_TableName";
	/**
	 * One key serves both the GFA and NO time-period tables, while SIM has its own key.
	 */
	public static final String TimePeriodGFA_NO_TableName = "TimePeriodGFA_NO_TableName";
    public static final String TimePeriodSIM_TableName = "TimePeriodSIM_TableName";
    public static final String TimePeriodGroup_TableName = "TimePeriodGroup_TableName";
	public static final String FleetSize_TableName = "FleetSize_TableName";
    public static final String VehicleType_TableName = "VehicleType_TableName";
	public static final String Accounts_TableName = "Accounts_TableName";
	public static final String CashFlow_TableName = "CashFlow_TableName";
	public static final String OperatingHours_TableName = "OperatingHours_TableName";
	public static final String InitialOrder_TableName = "InitialOrder_TableName";
	public static final String InitialShipment_TableName = "InitialShipment_TableName";
	public static final String InitialStock_TableName = "InitialStock_TableName";
	public static final String InitialEvent_TableName = "InitialEvent_TableName";
	public static final String InitialProduction_TableName = "InitialProduction_TableName";
    public static final String Alert_TableName = "Alert_TableName";
    public static final String Tariff_TableName = "Tariff_TableName";
    public static final String Shipping_TableName = "Shipping_TableName";
	public static final String Facilities_Time_Windows_TableName = "Facilities_Time_Windows_TableName";
	/**
	 * Neither Variation_List_TableName nor Variation_Sourcing_TableName is put into
	 * defaultTableNames, so looking either of them up by constant returns the key string itself.
	 */
	public static final String Variation_List_TableName = "Variation_List_TableName";
	public static final String Variation_Sourcing_TableName = "Variation_Sourcing_TableName";
	public static final String Production_Changeovers_TableName = "Production_Changeovers_TableName";
	public static final String Production_Lines_TableName = "Production_Lines_TableName";

	/**
	 * Filled by the instance initializer of an anonymous HashMap subclass, which runs once during
	 * class initialization; nothing in this class writes to the map afterwards. Values need not be
	 * unique: several keys share one Messages field, for example DemandDataGFA, DemandDataNO and
	 * DemandDataSIM.
	 */
	private static final Map<String, String> defaultTableNames = new HashMap<String, String>() {{
		put(FacilityCO2_TableName, Messages.TableManager_CO2_from_Facilities);
		put(AssetsConstraint_TableName, Messages.TableManager_AssetsConstraints);
		put(BOM_TableName, Messages.TableManager_BOM);
		put(CustomerData_TableName, Messages.TableManager_Customers);
		put(DemandDataGFA_TableName, Messages.TableManager_DemandTableName);
		put(DemandDataNO_TableName, Messages.TableManager_DemandTableName);
		put(DemandDataSIM_TableName, Messages.TableManager_DemandTableName);
		put(DemandForecast_TableName, Messages.TableManager_DemandForecastTableName);
		put(Event_TableName, Messages.TableManager_Events);
		put(FacilityExpense_TableName, Messages.TableManager_FacilityCostsTableName);
		put(FacilityGateData_TableName, Messages.TableManager_FacilityGates);
		put(FacilityGroup_TableName, Messages.TableManager_Groups);
		put(InventoryPolicy_TableName, Messages.TableManager_InventoryTableName);
		put(LinearFlowConstraint_TableName, Messages.TableManager_LinearFlowConstraintTableName);
        put(LinearSiteConstraint_TableName, Messages.TableManager_LinearSiteConstraintTableName);
		put(Locations_TableName, Messages.TableManager_LocationsTableName);
		put(LocationList_TableName, Messages.TableManager_LocationListsTableName);
		put(MeasurementUnit_TableName, Messages.TableManager_MeasurementUnits);
		put(MeasurementUnitsConversionRule_TableName, Messages.TableManager_MeasurementUnitConversions);
		put(MilkRunData_TableName, Messages.TableManager_MilkRunsTableName);
		put(OrderingRule_TableName, Messages.TableManager_OrderingRules);
		put(PathDataNO_TableName, Messages.TableManager_PathsTableName);
		put(PathDataSIM_TableName, Messages.TableManager_PathsTableName);
		put(PathSelectionMode_TableName, Messages.TableManager_PathSelectionModeTableName);
		put(ProcessingDataCost_TableName, Messages.TableManager_ProcessingCost);
		put(ProcessingDataTime_TableName, Messages.TableManager_ProcessingTime);
		put(ProcessingDataCO2_TableName, Messages.TableManager_ProcessingCO2);
		put(ProductsGFA_TableName, Messages.TableManager_ProductsTableName);
		put(ProductsNO_TableName, Messages.TableManager_ProductsTableName);
		put(ProductsSIM_TableName, Messages.TableManager_ProductsTableName);
		put(ProductGroup_TableName, Messages.TableManager_ProductGroups);
		put(ProductionBatch_TableName, Messages.TableManager_ProductionBatch);
		put(LinearProductionConstraintTableName, Messages.TableManager_LinearProductionConstraintTableName);
        put(ObjectiveFunctionMembers_TableName, Messages.TableManager_ObjectiveFunctionMembersTableName);
		put(ProductionPolicySIM_TableName, Messages.TableManager_ProductionTableName);
		put(SaleBatchNO_TableName, Messages.TableManager_SaleBatch);
        put(SaleBatchSIM_TableName, Messages.TableManager_SaleBatch);
		put(SiteChangeState_TableName, Messages.TableManager_SiteStatesChanges);
		put(DCDataGFA_TableName, Messages.TableManager_DCsTableName);
		put(DCDataNO_TableName, Messages.TableManager_DCsTableName);
		put(DCDataSIM_TableName, Messages.TableManager_DCsTableName);
		put(FactoryDataGFA_TableName, Messages.TableManager_FactoriesTableName);
		put(FactoryDataNO_TableName, Messages.TableManager_FactoriesTableName);
		put(FactoryDataSIM_TableName, Messages.TableManager_FactoriesTableName);
		put(SourcingData_TableName, Messages.TableManager_SourcingTableName);
		put(SourcingDataGFA_TableName, Messages.TableManager_SourcingTableName);
		// Unlike the other entries, this value is a literal string rather than a Messages field,
		// so getConstantByValue returns SupplierData_TableName only for exactly
		// "i18n-TableManager_Suppliers".
		put(SupplierData_TableName, "i18n-TableManager_Suppliers");
		put(TimePeriodGFA_NO_TableName, Messages.TableManager_PeriodsTableName);
        put(TimePeriodSIM_TableName, Messages.TableManager_PeriodsTableName);
        put(TimePeriodGroup_TableName, Messages.TableManager_PeriodGroupsTableName);
        put(FleetSize_TableName, Messages.TableManager_FleetSize);
        put(VehicleType_TableName, Messages.TableManager_VehicleTypes);
		put(Accounts_TableName, Messages.TableManager_Cash_Accounts);
		put(CashFlow_TableName, Messages.TableManager_Payment_Terms);
		put(OperatingHours_TableName, Messages.TableManager_OperatingHours);
		put(InitialOrder_TableName, Messages.TableManager_Orders);
		put(InitialShipment_TableName, Messages.TableManager_Shipments);
		put(InitialStock_TableName, Messages.TableManager_Initial_Stock);
		put(InitialEvent_TableName, Messages.TableManager_Occurred_Events);
		put(InitialProduction_TableName, Messages.TableManager_Production_State);
		put(Alert_TableName, Messages.TableManager_Alerts);
        put(Tariff_TableName, Messages.TableManager_Tariffs);
        put(Shipping_TableName, Messages.TableManager_Shipping);
		put(Facilities_Time_Windows_TableName, Messages.TableManager_Time_Windows);
		put(Production_Changeovers_TableName, Messages.TableManager_Production_Changeovers);
		put(Production_Lines_TableName, Messages.TableManager_Production_Lines);
	}};

	/**
	 * Reverse lookup by a linear scan over every key, comparing values with equals. When several
	 * keys share the matched value, as the three demand keys do, the key returned depends on
	 * HashMap iteration order, which is unspecified, so callers cannot count on getting a
	 * particular variant back. A value with no match, including one that is already a constant, is
	 * returned unchanged. A null value never matches because equals(null) is false, so null is
	 * returned.
	 */
	public static String getConstantByValue(String value) {
		for (String constant : defaultTableNames.keySet()) {
			// The null check skips entries whose Messages field is null; without it, calling
			// equals on such an entry would throw a NullPointerException.
			if (defaultTableNames.get(constant) != null && defaultTableNames.get(constant).equals(value)) return constant;
		}
		return value;
	}

	/**
	 * Forward lookup that returns the display name for a known key, or else the input itself. For
	 * example, "Shipping_TableName" gives Messages.TableManager_Shipping, while
	 * "Variation_List_TableName" or any unknown string comes back as is. A null constant returns
	 * null, since HashMap accepts a null key and no entry uses one.
	 */
	public static String getValueByConstant(String constant) {
		String value = defaultTableNames.get(constant);
		// A key whose Messages field is null is treated like a missing key and falls back to the
		// constant.
		return value == null ? constant : value;
	}

	/**
	 * Works like getValueByConstant, but the key comes from tableData.getClassName(), so a table
	 * gets a display name only when that method returns one of the key strings above; any other
	 * class name is returned as the name. tableData must not be null, because getClassName is
	 * called on it without a check.
	 */
	public static String getName(PersistableTableData tableData) {
		String value = defaultTableNames.get(tableData.getClassName());
		// On a miss, getClassName() is called a second time, so the fallback relies on it
		// returning the same string on both calls.
		return value == null ? tableData.getClassName() : value;
	}
}
