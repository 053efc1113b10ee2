/*
 * Exercises scenario import from another database through the Open API. Each test exports a
 * scenario with ExportScenarioService into a second PostgreSQL database on the same server or into
 * an SQLite file. It then lists what that database holds and imports it as a new scenario or into
 * an existing one. Imports run as jobs: their ids are awaited through ImportExportScenarios, and
 * the outcome is checked by product names or by the rows of the scenario's workbook sheets. The
 * setup builds a fresh project and scenario before each test, and export() always exports whatever
 * scenarioId holds at that moment.
 */
package com.garlania.importexport;

import static org.assertj.core.api.Assertions.assertThat;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.jdbc.core.JdbcTemplate;

import com.garlania.AppTestBase;
import com.garlania.data.basic.location.Location;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.external_table.ColumnData;
import com.garlania.data.external_table.DBType;
import com.garlania.data.external_table.ExternalTableData;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.simulation.path.PathSelectionMode;
import com.garlania.data.simulation.shipping.selection.VehicleSelectionFastest;
import com.garlania.service.api.import_export.ApiImportResult;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.ExportScenarioService;
import com.garlania.simulation.SimScenarios;

/**
 * Scenarios of another database, written there by the program's export to a database, listed
 * and imported through the Open API: a second PostgreSQL database beside the program's own, and
 * an SQLite file. A generated simulation scenario takes back its own workbook (edited) and its own
 * export over its tables: overwritten, or cleaned table by table.
 */
class DatabaseImportTest extends AppTestBase {

	@Autowired
	private ApplicationContext context;

	@Autowired
	private JdbcTemplate jdbcTemplate;

	@Autowired
	private ExportScenarioService exportScenarioService;

	@Value("${spring.datasource.username}")
	private String login;

	@Value("${spring.datasource.password}")
	private String password;

	@Autowired
	private SimScenarios sims;

	private ImportExportScenarios scenarios;
	private long projectId;
	/**
	 * Tests that work on a generated simulation scenario overwrite this before calling export(),
	 * so the export and the workbook comparisons use that scenario instead of the one built in
	 * setup.
	 */
	private long scenarioId;
	private DBConnectionProperties postgres;

	@BeforeEach
	void scenarioAndASecondDatabase() {
		scenarios = new ImportExportScenarios(context);
		projectId = scenarios.project();
		scenarioId = scenarios.scenario(projectId, "Apple", "Pear");
		open(HttpMethod.GET, "/open/project/open?projectId=" + projectId, null, String.class);
		// The second database is named after the program's own with "_ext" appended; for example,
		// app_test gives app_test_ext.
		String name = jdbcTemplate.queryForObject("SELECT current_database()", String.class) + "_ext";
		// PostgreSQL's CREATE DATABASE fails on an existing name, and the database outlives a
		// single test, so it is created only when pg_database does not list it yet.
		if (0 == jdbcTemplate.queryForObject("SELECT count(*) FROM pg_database WHERE datname = ?", Integer.class, name)) {
			jdbcTemplate.execute("CREATE DATABASE " + name);
		}
		// The connection reuses the program's own login and password against the same server.
		postgres = new DBConnectionProperties(DBType.postgresql, "127.0.0.1:5432", name, login, password, false);
	}

	@Test
	void scenariosOfAnotherPostgreSQLDatabaseAreListedAndImported() {
		String exported = export(postgres);

		Map<String, Object> list = open(HttpMethod.POST, "/open/import/scenarios-available-for-import", postgres, Map.class).getBody();
		long jobId = jobId(open(HttpMethod.POST, "/open/import/import-database?projectId=" + projectId + "&sourceScenarioNameList=" + exported
				+ "&newScenarioName=FromDb", postgres, List.class).getBody());

		// anySatisfy rather than an exact match, because the database keeps the exports of earlier
		// tests and runs.
		assertThat((List<?>) list.get("list")).anySatisfy(o -> assertThat((Map<String, Object>) o).containsEntry("id", exported).containsEntry("name", "[GFA] " + exported));
		assertThat(scenarios.products(scenarios.await(jobId).apiScenarioBasicResponse.id)).containsExactly("Apple", "Pear", "Product");
	}

	@Test
	void aScenarioOfAnotherDatabaseFillsAnExistingScenario() {
		String exported = export(postgres);
		// The target already holds Plum, so contains (not containsExactly) checks that the import
		// adds Apple and Pear beside it.
		long target = scenarios.scenario(projectId, "Plum");

		long jobId = jobId(open(HttpMethod.POST, "/open/import/import-database-existing?projectId=" + projectId + "&scenarioId=" + target
				+ "&sourceScenarioName=" + exported, postgres, List.class).getBody());

		assertThat(scenarios.await(jobId).status).isEqualTo(ImportExportResultStatus.SUCCESS);
		assertThat(scenarios.products(target)).contains("Apple", "Pear", "Plum");
	}

	@Test
	void anSQLiteFileTakesTheSamePath() throws Exception {
		// createTempFile only reserves a unique name; deleting the file leaves a path that does
		// not exist yet, for the export to write the database to.
		File file = File.createTempFile("scenarios", ".sqlite", new File("target"));
		file.delete();
		// main is SQLite's name for the primary schema of the file; no login or password is
		// needed.
		DBConnectionProperties sqlite = new DBConnectionProperties(DBType.sqlite, file.getAbsolutePath(), "main", null, null, false);
		String exported = export(sqlite);

		Map<String, Object> list = open(HttpMethod.POST, "/open/import/scenarios-available-for-import", sqlite, Map.class).getBody();
		long jobId = jobId(open(HttpMethod.POST, "/open/import/import-database?projectId=" + projectId + "&sourceScenarioNameList=" + exported
				+ "&newScenarioName=FromFile", sqlite, List.class).getBody());

		// The file is new to this test, so its only scenario is the one just exported.
		assertThat(list.get("size")).isEqualTo(1);
		assertThat(scenarios.products(scenarios.await(jobId).apiScenarioBasicResponse.id)).containsExactly("Apple", "Pear", "Product");
	}

	@Test
	void aMissingDatabaseListsNothingAndItsScenariosAreNotFound() {
		// The random suffix keeps the name from ever matching a real database.
		DBConnectionProperties missing = new DBConnectionProperties(DBType.postgresql, "127.0.0.1:5432", "no_such_database_" + UUID.randomUUID().toString().substring(0, 8), login, password, false);

		Map<String, Object> list = open(HttpMethod.POST, "/open/import/scenarios-available-for-import", missing, Map.class).getBody();

		// A database that cannot be reached lists zero scenarios instead of failing, while an
		// import from it answers 404.
		assertThat(list.get("size")).isEqualTo(0);
		assertThat(open(HttpMethod.POST, "/open/import/import-database-existing?projectId=" + projectId + "&scenarioId=" + scenarioId
				+ "&sourceScenarioName=Any", missing, String.class).getStatusCode()).isEqualTo(HttpStatus.NOT_FOUND);
	}

	@Test
	void anExportUnderANameWithAnUnderscoreKeepsAScenarioItsPatternWouldMatch() {
		// Under SQL LIKE rules an underscore matches any one character, so prefix_1 used as a
		// pattern would also match prefixx1; both exports must still be listed under their own
		// ids.
		String prefix = "s" + UUID.randomUUID().toString().substring(0, 8);
		for (String name : new String[] { prefix + "x1", prefix + "_1" }) {
			assertThat(exportScenarioService.exportScenarioToDatabase(scenarioId, name, postgres, true, false, false, Locale.ENGLISH).getStatus())
					.isEqualTo(ImportExportResultStatus.SUCCESS);
		}

		Map<String, Object> list = open(HttpMethod.POST, "/open/import/scenarios-available-for-import", postgres, Map.class).getBody();

		assertThat((List<?>) list.get("list")).extracting(o -> ((Map<String, Object>) o).get("id")).contains(prefix + "x1", prefix + "_1");
	}

	@Test
	void importsWithOverwriteAndCleanTablesReplaceTheScenariosObjects() {
		// Element 0 of the result is the simulation's project id and element 1 its scenario id, as
		// the query built below uses them.
		long[] sim = sims.create("overwrite");
		scenarioId = sim[1];
		// Both the export and the workbook are taken before any edit, so they describe the
		// original state that the database import must restore.
		String exported = export(postgres);
		byte[] workbook = scenarios.workbook(scenarioId);
		byte[] edited = ImportExportScenarios.edit(workbook, w -> {
			w.forEach(sheet -> sheet.forEach(row -> row.forEach(cell -> {
				if (cell.toString().equals("Berlin Customer")) {
					cell.setBlank();
					cell.setCellValue("Berlin Client");
				}
			})));
			// Cell 13 of the first data row of Demand is set to 999, which the sheet rows then
			// show as "999.0".
			w.getSheet("Demand").getRow(1).getCell(13).setCellValue(999);
		});
		String query = "?projectId=" + sim[0] + "&scenarioId=" + scenarioId;

		// With overwriteExistingTables the workbook's rows replace the scenario's objects, so
		// afterwards the scenario's own workbook equals the edited one on every default sheet.
		long excelJob = jobId(open(HttpMethod.POST, "/open/import/import-excel-existing" + query + "&overwriteExistingTables=true&needToImportExperiments=false",
				ImportExportScenarios.file(edited, "Sim.xlsx"), List.class).getBody());
		assertThat(scenarios.await(excelJob).status).isEqualTo(ImportExportResultStatus.SUCCESS);
		assertThat(objects(scenarios.workbook(scenarioId))).isEqualTo(objects(edited)).asString().contains("Berlin Client", "999.0");

		// Importing the export taken before the edit, again with overwrite, must bring every
		// default sheet back to the original workbook.
		long databaseJob = jobId(open(HttpMethod.POST, "/open/import/import-database-existing" + query + "&sourceScenarioName=" + exported
				+ "&overwriteExistingTables=true&needToImportExperiments=false", postgres, List.class).getBody());
		assertThat(scenarios.await(databaseJob).status).isEqualTo(ImportExportResultStatus.SUCCESS);
		assertThat(objects(scenarios.workbook(scenarioId))).isEqualTo(objects(workbook));

		// This call answers directly with no job to await. Only the customers and demand tables
		// are named, so only those two sheets are compared afterwards.
		assertThat(open(HttpMethod.POST, "/open/import/import-scenario-existing" + query + "&cleanTables=true"
				+ "&tableIDsToImport=CustomerData_GFA_NO_SIM_TO_FULL&tableIDsToImport=DemandData_SIM_TO_FULL",
				ImportExportScenarios.file(edited, "Sim.xlsx"), String.class).getStatusCode()).isEqualTo(HttpStatus.OK);
		assertThat(objects(scenarios.workbook(scenarioId), "Customers", "Demand")).isEqualTo(objects(edited, "Customers", "Demand"));
	}

	@Test
	void aLocationNamedAsADemandIdAndAModeTheEditionDoesNotImportLeaveTheDemandItsParameters() {
		long[] sim = sims.create("db-ids");
		scenarioId = sim[1];
		// Renames the Berlin location to "Demand 1" and adds a path selection mode that picks the
		// fastest vehicle, both written into the scenario before it is exported.
		scenarios.inScenario(scenarioId, s -> {
			s.getPersistables(Location.class).stream().filter(l -> l.getName().equals("Berlin")).forEach(l -> l.setName("Demand 1"));
			PersistableManager manager = context.getBean(PersistableManager.class);
			LocalizedMessages messages = new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class));
			PathSelectionMode mode = manager.createPersistable(PathSelectionMode.class, s, true, messages);
			mode.setCustomType(new CustomType<>(VehicleSelectionFastest.class, mode));
			manager.addPersistable(s, mode, messages);
			return null;
		});
		String exported = export(postgres);

		ApiImportResult result = scenarios.await(jobId(open(HttpMethod.POST, "/open/import/import-database?projectId=" + sim[0] + "&sourceScenarioNameList=" + exported
				+ "&newScenarioName=Ids", postgres, List.class).getBody()));

		// Anything short of FAILED is accepted; what matters is that the demand rows come through
		// unchanged.
		assertThat(result.status).isNotEqualTo(ImportExportResultStatus.FAILED);
		assertThat(objects(scenarios.workbook(result.apiScenarioBasicResponse.id), "Demand")).isEqualTo(objects(scenarios.workbook(scenarioId), "Demand"));
	}

	@Test
	void aLinkedTableOfTheOtherDatabaseReadsItsDatesAndTimesAsSuch() throws Exception {
		String table = "dated_" + UUID.randomUUID().toString().substring(0, 8);
		// The table is created straight through JDBC in the second database with a random name, so
		// runs never collide.
		try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + postgres.getName(), login, password);
				Statement s = c.createStatement()) {
			s.execute("CREATE TABLE " + table + " (day date, at timestamp, t time)");
			s.execute("INSERT INTO " + table + " VALUES ('2024-03-01', '2024-03-01 07:45:00', '07:45:00')");
		}
		ExternalTableData linked = new ExternalTableData(table, DBType.postgresql, "127.0.0.1:5432", postgres.getName(), login, password);

		linked.init();

		// PostgreSQL's date, timestamp and time columns are reported as DATE, DATETIME and TIME,
		// and their values are read as LocalDate, LocalDateTime and LocalTime.
		assertThat(linked.getColumns()).extracting(ColumnData::getType).containsExactly("DATE", "DATETIME", "TIME");
		assertThat(linked.getData()[0]).containsExactly(LocalDate.of(2024, 3, 1), LocalDateTime.of(2024, 3, 1, 7, 45), LocalTime.of(7, 45));
	}

	/** The rows of the workbook's sheets; by default those of customers, demand, groups, locations, sites, products and paths. */
	private static List<?> objects(byte[] workbook, String... sheets) {
		// With no sheet names given, the seven default sheets are compared in a fixed order.
		return Stream.of(sheets.length > 0 ? sheets : new String[] { "Customers", "Demand", "Groups Customers", "Locations", "DCs", "Products", "Paths" })
				.map(sheet -> ImportExportScenarios.sheet(workbook, sheet)).toList();
	}

	private String export(DBConnectionProperties database) {
		// The name is "s" followed by eight hex characters of a random UUID, unique per call in a
		// database that keeps exports across runs.
		String name = "s" + UUID.randomUUID().toString().substring(0, 8);
		assertThat(exportScenarioService.exportScenarioToDatabase(scenarioId, name, database, true, false, false, Locale.ENGLISH).getStatus())
				.isEqualTo(ImportExportResultStatus.SUCCESS);
		return name;
	}

	private static long jobId(List<?> responses) {
		// Only the first job of the response is followed.
		return ExcelImportTest.jobId(responses.get(0));
	}
}
