/*
 * Clears a project by running a fixed list of DELETE statements that have no WHERE clause, so each
 * removes every row of one table. The queries use a connection taken from the inherited helper.
 * run places the whole pass between the helper's disableConstraints and enableConstraints calls
 * and times it under one label. Each statement is prepared, executed and committed on its own. A
 * statement that throws is logged at debug level without stopping the rest, so a pass can end with
 * some tables emptied and others untouched. The class answers false to askBeforeExecute.
 */
package com.garlania.service.business.experiment.processor;

import com.garlania.data.custom_type.CustomTypeClass;
import com.garlania.data.experiment.IExperimentRun;
import com.garlania.data.util.Timer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The annotation registers the class under the name ClearProjectPostProcessor; run never reads its
 * argument, so the result passed in has no effect on which rows are deleted.
 */
@CustomTypeClass(name = "ClearProjectPostProcessor")
@Deprecated
public class ClearProjectPostProcessor extends ASaveAllStatisticsToDatabase {
	/**
	 * Every message in this class, including failures, is logged at debug level, so nothing shows
	 * unless debug logging is on for this class.
	 */
	private static final Logger	LOGGER				= LoggerFactory.getLogger(ClearProjectPostProcessor.class);

	public void run(IExperimentRun<?> result) {
		Timer.start("ClearProjectPostProcessor");
		// Constraints are disabled before the connection is taken and re-enabled only after it is
		// closed, so every DELETE runs between these two helper calls.
		helper.disableConstraints();
		// The helper is asked for a connection once per run; this one object serves every query
		// and is closed once after the loop.
		Connection connection = helper.getConnection();
		try {
			// Queries run one at a time in list order, and a new PreparedStatement is created for
			// each one instead of being reused.
			this.textQueries.forEach(query -> {
				try {
					// None of the queries has placeholders, so each statement is executed exactly
					// as prepared, with no parameters bound.
					PreparedStatement prepareStatement = connection.prepareStatement(query);
					LOGGER.debug("Executing" + query);
					prepareStatement.execute();
					// Committing after each statement settles that table's deletion before the
					// next query starts, so a later failure leaves the earlier deletions in place.
					connection.commit();
					LOGGER.debug("success");
				} catch (Exception e1) {
					LOGGER.debug("failed");
				}
			});

			// Every exception inside the loop is caught per query, so the outer SQLException catch
			// only handles this close call.
			connection.close();
		} catch (SQLException e) {
			LOGGER.debug("Exception", e);
		}
		// This call sits after the catch, so constraints are re-enabled even when closing the
		// connection threw an SQLException.
		helper.enableConstraints();
		// The same label is passed to start and end, which brackets constraint handling, all
		// deletions and the close in one measured span.
		Timer.end("ClearProjectPostProcessor");
		// The collection request comes after Timer.end, so any time it takes falls outside the
		// measured span.
		System.gc();
	}

	private void deleteExistingUserEntriesFromTable(String tableName, String userName, String moduleName) {

		PreparedStatement prepareStatement;

		try {
			String stringQuery = String.format("DELETE FROM %s where MODULE = ? AND COMPETITOR = ?", tableName);

			LOGGER.debug(stringQuery);
			Connection connection = helper.getConnection();
			prepareStatement = connection.prepareStatement(stringQuery);
			prepareStatement.setString(1, moduleName);
			prepareStatement.setString(2, userName);
			prepareStatement.execute();
			connection.commit();
			connection.close();
		} catch (SQLException e) {
			LOGGER.debug("Exception", e);
		}

	}

	/**
	 * Overrides the inherited hook with a constant false that does not depend on the run or the
	 * project.
	 */
	@Override
	public boolean askBeforeExecute() {
		return false;
	}

	/**
	 * The list is filled by an anonymous ArrayList subclass's initializer block when the object is
	 * constructed, so it is complete before run can be called even though it is declared after the
	 * methods; final fixes only the reference, and the list stays modifiable.
	 */
	final List<String> textQueries = new ArrayList<String>() {
		{
			// Every entry has the form DELETE FROM followed by a table name, with no condition, so
			// each one empties its whole table when it succeeds.
			this.add("DELETE FROM LinearExpression");
			this.add("DELETE FROM VarRes_res");
			this.add("DELETE FROM SC_expenses");
			this.add("DELETE FROM RiskAnalysisRun");
			this.add("DELETE FROM LL_Var_PersistableWrapper");
			this.add("DELETE FROM LEMember");
			this.add("DELETE FROM SC_facilityGroups");
			this.add("DELETE FROM Mult_LL_Var_PersistableWrapper");
			this.add("DELETE FROM IPLEWrapper");
			this.add("DELETE FROM SC_flowConstraints");
			this.add("DELETE FROM TableProperties");
			this.add("DELETE FROM ScenarioVariator_Scenario");
			this.add("DELETE FROM AssetsConstraint");
			this.add("DELETE FROM SC_gateDatas");
			this.add("DELETE FROM CustomAccessRule");
			this.add("DELETE FROM SourcingSplitVariator_SourcingSplitVariatorEntry");
			this.add("DELETE FROM LinearRange");
			this.add("DELETE FROM SC_groupLocations");
			this.add("DELETE FROM ExternalTableData");
			this.add("DELETE FROM NodeFacilities");
			this.add("DELETE FROM IndicatorConstraint");
			this.add("DELETE FROM SC_indicatorConstraints");
			this.add("DELETE FROM AbstractAccessor");
			this.add("DELETE FROM BOM");
			this.add("DELETE FROM SC_inventoryPolicies");
			this.add("DELETE FROM CUSTTYPE_PARAM_ACC");
			this.add("DELETE FROM BOMString");
			this.add("DELETE FROM SC_linearRanges");
			this.add("DELETE FROM FieldAccessor");
			this.add("DELETE FROM ProductionPolicy");
			this.add("DELETE FROM SC_locationLists");
			this.add("DELETE FROM ScenarioAccessor");
			this.add("DELETE FROM SC_locations");
			this.add("DELETE FROM AbstractVariator");
			this.add("DELETE FROM DemandData");
			this.add("DELETE FROM SC_unitConversions");
			this.add("DELETE FROM LL_Var");
			this.add("DELETE FROM DemandForecast");
			this.add("DELETE FROM SC_units");
			this.add("DELETE FROM Mult_LL_Var");
			this.add("DELETE FROM InventoryPolicy");
			this.add("DELETE FROM SC_milkRunDatas");
			this.add("DELETE FROM NumberRangeVariator");
			this.add("DELETE FROM SourcingData");
			this.add("DELETE FROM Scenario_Modification");
			this.add("DELETE FROM ScenarioVariator");
			this.add("DELETE FROM SiteNumberEntry");
			this.add("DELETE FROM SC_objectiveMembers");
			this.add("DELETE FROM SourcingSplitVariator");
			this.add("DELETE FROM AccountData");
			this.add("DELETE FROM SC_orderingRules");
			this.add("DELETE FROM SourcingSplitVariatorEntry");
			this.add("DELETE FROM CashFlow");
			this.add("DELETE FROM SC_pathDatas");
			this.add("DELETE FROM Variation");
			this.add("DELETE FROM Scenario");
			this.add("DELETE FROM SC_pathSelectionModes");
			this.add("DELETE FROM ProcessingDataTime");
			this.add("DELETE FROM ObjectiveMember");
			this.add("DELETE FROM SC_periodGroups");
			this.add("DELETE FROM ProcessingDataCost");
			this.add("DELETE FROM Modification");
			this.add("DELETE FROM PersistableWrapper");
			this.add("DELETE FROM SC_periods");
			this.add("DELETE FROM ProcessingDataCO2");
			this.add("DELETE FROM SimpleEntity");
			this.add("DELETE FROM SC_processingDataCO2");
			this.add("DELETE FROM Node");
			this.add("DELETE FROM SimpleModification");
			this.add("DELETE FROM CustomType");
			this.add("DELETE FROM SC_processingDataCosts");
			// Connection here is a table name inside a query string and has nothing to do with the
			// java.sql.Connection that run uses; Event and SEQUENCE further down are likewise
			// plain table names.
			this.add("DELETE FROM Connection");
			this.add("DELETE FROM DOUBLE_MOD");
			this.add("DELETE FROM ParamEnt");
			this.add("DELETE FROM SC_processingDataTimes");
			this.add("DELETE FROM ConnectionKey");
			this.add("DELETE FROM SaleBatch");
			this.add("DELETE FROM SC_productGroups");
			this.add("DELETE FROM Bool_MOD");
			this.add("DELETE FROM ProductionBatch");
			this.add("DELETE FROM SC_productPricingDatas");
			this.add("DELETE FROM SC_productionBatches");
			this.add("DELETE FROM StringModification");
			this.add("DELETE FROM OrderingRule");
			this.add("DELETE FROM CustomType_ParamEnt");
			this.add("DELETE FROM SC_productionPolicies");
			this.add("DELETE FROM DashB_DATA");
			this.add("DELETE FROM ParamList_values");
			this.add("DELETE FROM LinkMod");
			this.add("DELETE FROM SC_products");
			this.add("DELETE FROM ParamEnt_SiteNumberEntry");
			this.add("DELETE FROM DashboardPage");
			this.add("DELETE FROM SC_saleBatches");
			this.add("DELETE FROM DashB_DATA_Page");
			this.add("DELETE FROM ListMod");
			this.add("DELETE FROM SC_siteChangeState");
			this.add("DELETE FROM DashbPage_CD");
			this.add("DELETE FROM CustomTableData");
			this.add("DELETE FROM TypeModification");
			this.add("DELETE FROM SC_siteConstraints");
			this.add("DELETE FROM ST_CONTAINER");
			this.add("DELETE FROM SC_sites");
			this.add("DELETE FROM ST_CONTAINER_CustomTableData");
			this.add("DELETE FROM DEM");
			this.add("DELETE FROM ST_CONF");
			this.add("DELETE FROM SC_sourcingDatas");
			this.add("DELETE FROM BOM_COMP_MOD");
			this.add("DELETE FROM SC_sourcingDatasGFA");
			this.add("DELETE FROM ContainerMultirun_addKeys");
			this.add("DELETE FROM ST_SETTINGS");
			this.add("DELETE FROM ST_CONF_FILTERS");
			this.add("DELETE FROM SC_structureConnections");
			this.add("DELETE FROM ExperimentData");
			this.add("DELETE FROM ST_FILTERS");
			this.add("DELETE FROM StS_StC");
			this.add("DELETE FROM SC_structureNodes");
			this.add("DELETE FROM GFAData");
			this.add("DELETE FROM ChartData");
			this.add("DELETE FROM Filter_keyValues");
			this.add("DELETE FROM SC_suppleirs");
			this.add("DELETE FROM CD_DET_KEY");
			this.add("DELETE FROM cd_st");
			this.add("DELETE FROM AFacilityData");
			this.add("DELETE FROM SC_vehicleRestrictions");
			this.add("DELETE FROM CD_ST_FILTERS");
			this.add("DELETE FROM GFAWithRoadsData");
			this.add("DELETE FROM SC_vehicleTypes");
			this.add("DELETE FROM FacilityGroupCustomer");
			this.add("DELETE FROM SimulationData");
			this.add("DELETE FROM FacilityExpense");
			this.add("DELETE FROM ListModList");
			this.add("DELETE FROM FacilityGroupGroups");
			this.add("DELETE FROM NORunConfiguration");
			this.add("DELETE FROM FacilityCO2");
			this.add("DELETE FROM DEM_value");
			this.add("DELETE FROM FacilityGroupSites");
			this.add("DELETE FROM COMP_MOD");
			this.add("DELETE FROM CustomExperimentData");
			this.add("DELETE FROM Icon");
			this.add("DELETE FROM GFA_destinations");
			this.add("DELETE FROM FacilityGroupSuppliers");
			this.add("DELETE FROM TransportOptimizationExperimentData");
			this.add("DELETE FROM GFAWR_destinations");
			this.add("DELETE FROM SupplierProducts");
			this.add("DELETE FROM ALocation");
			this.add("DELETE FROM CVRPExperimentData");
			this.add("DELETE FROM TransportOptimizationExperimentData_VehicleType");
			this.add("DELETE FROM LocationListLocations");
			this.add("DELETE FROM VarExpData");
			this.add("DELETE FROM VehicleType");
			this.add("DELETE FROM CVRPExperimentData_VehicleType");
			this.add("DELETE FROM VehicleType_AProduct");
			this.add("DELETE FROM PathData");
			this.add("DELETE FROM VariationExp_Vars");
			this.add("DELETE FROM MILKRUNDESTINATIONS");
			this.add("DELETE FROM ComparisonRC");
			this.add("DELETE FROM OptimizationRun_NetOptResult");
			this.add("DELETE FROM PG_Product");
			this.add("DELETE FROM SafetyStockExpData");
			this.add("DELETE FROM FacilityGateData");
			this.add("DELETE FROM LightOptimizationRun_collectingStatisticsNames");
			this.add("DELETE FROM TPG_Period");
			this.add("DELETE FROM GFAres_locs");
			this.add("DELETE FROM RiskAnalysisEXpData");
			this.add("DELETE FROM VehicleRestriction");
			this.add("DELETE FROM LFC_VTYPES");
			this.add("DELETE FROM GFAres_SDSourcing");
			this.add("DELETE FROM ModelRun");
			this.add("DELETE FROM MilkRunData");
			this.add("DELETE FROM LinearExpression_LEMember");
			this.add("DELETE FROM GFAres_sites");
			this.add("DELETE FROM SDSourcing");
			this.add("DELETE FROM PathSelectionMode");
			this.add("DELETE FROM bomComponents");
			this.add("DELETE FROM GFARun_structureConnections");
			this.add("DELETE FROM NO_SiteChangeState");
			this.add("DELETE FROM AProduct");
			this.add("DELETE FROM SOURCES");
			this.add("DELETE FROM GFARun_structureNodes");
			this.add("DELETE FROM ProductPricingData");
			this.add("DELETE FROM S_VEH_TYPES");
			this.add("DELETE FROM Event");
			this.add("DELETE FROM GFAWRres_locs");
			this.add("DELETE FROM MeasurementUnit");
			this.add("DELETE FROM AccountData_AFacilityData");
			this.add("DELETE FROM OptimizationRun");
			this.add("DELETE FROM GFAWRres_SDSourcing");
			this.add("DELETE FROM SC_account");
			this.add("DELETE FROM LightOptimizationRun");
			this.add("DELETE FROM MUCR");
			this.add("DELETE FROM GFAWRres_sites");
			this.add("DELETE FROM SC_assetConstraints");
			this.add("DELETE FROM GFARun");
			this.add("DELETE FROM MUCRGlobal");
			this.add("DELETE FROM GFAWRRun_structureConnections");
			this.add("DELETE FROM SC_bomstrings");
			this.add("DELETE FROM GFAWithRoadsRun");
			this.add("DELETE FROM ProjectUnitConfiguration");
			this.add("DELETE FROM GFAWRRun_structureNodes");
			this.add("DELETE FROM SEQUENCE");
			this.add("DELETE FROM SC_boms");
			this.add("DELETE FROM SourcingDataGFA");
			this.add("DELETE FROM ScenarioUnitConverter");
			this.add("DELETE FROM TransportOptimizationRun_TOResult");
			this.add("DELETE FROM SC_cashFlow");
			this.add("DELETE FROM TransportOptimizationRun");
			this.add("DELETE FROM ATimePeriod");
			this.add("DELETE FROM TOres_structureConnections");
			this.add("DELETE FROM SC_customConstraints");
			this.add("DELETE FROM AbsOptRes");
			this.add("DELETE FROM DefaultCost");
			this.add("DELETE FROM TOres_structureNodes");
			this.add("DELETE FROM SC_customers");
			this.add("DELETE FROM TOResult");
			this.add("DELETE FROM LinearSiteConstraint");
			this.add("DELETE FROM VariationRun_VarRes");
			this.add("DELETE FROM SC_DefaultCosts");
			this.add("DELETE FROM VariationRun");
			this.add("DELETE FROM LightVariationRun_collectingStatisticsNames");
			this.add("DELETE FROM LightVariationRun_VarRes");
			this.add("DELETE FROM SC_demandDatas");
			this.add("DELETE FROM SafetyStockRun");
			this.add("DELETE FROM LinearFlowConstraint");
			this.add("DELETE FROM NOres_SDSourcing");
			this.add("DELETE FROM SC_demandForecasts");
			this.add("DELETE FROM LightVariationRun");
			this.add("DELETE FROM NOres_SiteChangeState");
			this.add("DELETE FROM SC_events");
			this.add("DELETE FROM NetOptResult");
			this.add("DELETE FROM NOres_structureConnections");
			this.add("DELETE FROM Scenario_ExternalTableData");
			this.add("DELETE FROM VarRes");
			this.add("DELETE FROM LinearCustomConstraint");
			this.add("DELETE FROM NOres_structureNodes");
			this.add("DELETE FROM SC_CO2");
			// Last entry in the list. To clear another table, add a DELETE line to this
			// initializer. Queries run in list order, so the new line's position decides when that
			// table is emptied relative to the others.
			this.add("DELETE FROM CustomExperimentRun");
		}
	};

}
