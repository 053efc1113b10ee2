/*
 * Builds import and export test data on a running Spring context. project() and scenario() create
 * data through the application's own services, and workbook() exports a scenario to Excel bytes.
 * The static helpers read those bytes, rewrite them or wrap them as a multipart upload. Scenario
 * reads and writes go through inScenario, which opens a transaction, loads and prepares the
 * scenario and runs the work inside it. await polls an asynchronous import job until both its
 * details and its stored result have left their in-progress states.
 */
package com.garlania.importexport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.springframework.context.ApplicationContext;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.garlania.data.basic.product.Product;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.import_export.ImportExportResultStatus;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.service.api.import_export.ApiImportResult;
import com.garlania.service.api.project.ApiProjectRequest;
import com.garlania.service.api.scenario.ApiImportingExportingStatus;
import com.garlania.service.api.scenario.ApiAdditionalScenarioData;
import com.garlania.service.business.ImportExportResultsDetailsDTO;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.ExportScenarioService;
import com.garlania.service.services.ImportScenarioService;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.ScenarioService;

/**
 * Small scenarios for import and export, made through the program's own services: a project with
 * one GFA scenario holding products, its workbook as the program exports it, and the end of an
 * import job.
 */
public class ImportExportScenarios {

	/**
	 * User name under which every project and scenario here is created and exported.
	 */
	public static final String ADMIN = "admin@localhost";

	private final ApplicationContext context;
	/**
	 * Built from the context's transaction manager so that each inScenario call runs its work in a
	 * transaction of its own.
	 */
	private final TransactionTemplate tx;

	public ImportExportScenarios(ApplicationContext context) {
		this.context = context;
		this.tx = new TransactionTemplate(context.getBean(PlatformTransactionManager.class));
	}

	/** A new project; returns its id. */
	public long project() {
		// The random UUID suffix gives each call a project name distinct from earlier ones in the
		// same context.
		return context.getBean(ProjectService.class).add(new ApiProjectRequest("ie-" + UUID.randomUUID()), ADMIN, Locale.ENGLISH).id;
	}

	/** A new scenario in the project holding products of the names; returns its id. */
	public long scenario(long projectId, String... products) {
		return namedScenario(projectId, "ie-" + UUID.randomUUID(), products);
	}

	/**
	 * Creates a GFA scenario with a fixed one-month period through ScenarioService, then passes
	 * each name to PersistableManager as its own Product, in the given order. An empty array
	 * leaves the scenario without products.
	 */
	public long namedScenario(long projectId, String name, String... products) {
		var data = new ApiAdditionalScenarioData();
		data.name = name;
		data.selectedScenarioType = ScenarioType.GFA;
		data.startDate = LocalDate.of(2024, 1, 1);
		data.endDate = LocalDate.of(2024, 1, 31);
		data.projectId = projectId;
		long scenarioId = context.getBean(ScenarioService.class).add(data, Locale.ENGLISH, ADMIN).getId();
		LocalizedMessages messages = new LocalizedMessages(Locale.ENGLISH, context.getBean(IAlxMessageSource.class));
		// Products are added only after ScenarioService.add has returned the id, and inside
		// inScenario, so the scenario they attach to is loaded and prepared in the transaction
		// that adds them.
		inScenario(scenarioId, s -> {
			for (String productName : products) {
				Product product = new Product(s);
				product.setName(productName);
				context.getBean(PersistableManager.class).addPersistable(s, product, messages);
			}
			// A Function must return something; null is returned because only the side effects
			// matter.
			return null;
		});
		return scenarioId;
	}

	/**
	 * Returns what the work returns, so anything the work needs from the scenario, such as the
	 * product names in products(), must be read inside it before the transaction ends.
	 */
	public <T> T inScenario(long scenarioId, java.util.function.Function<Scenario, T> work) {
		return tx.execute(status -> {
			Scenario s = context.getBean(ScenarioManager.class).getScenario(scenarioId);
			context.getBean(ScenarioManager.class).prepareScenario(s);
			return work.apply(s);
		});
	}

	/** The workbook of the scenario as the program exports it. */
	public byte[] workbook(long scenarioId) {
		// The export is made in English; the bytes returned are a whole workbook that sheet and
		// edit can open.
		ExportResult result = context.getBean(ExportScenarioService.class).exportScenarioToExcel(scenarioId, true, false, false, Locale.ENGLISH);
		return result.getByteArray();
	}

	/** The names of the scenario's products, sorted. */
	public List<String> products(long scenarioId) {
		// Sorting lets callers compare name lists whatever order the scenario holds its products
		// in.
		return inScenario(scenarioId, s -> s.getProducts().stream().map(Product::getName).sorted().toList());
	}

	/** Waits until the import job has ended and returns its result. */
	public ApiImportResult await(long jobId) {
		ImportScenarioService service = context.getBean(ImportScenarioService.class);
		// At most 120 polls 250 ms apart, so roughly 30 seconds of sleeping plus the time of each
		// call before giving up.
		for (int i = 0; i < 120; i++) {
			ImportExportResultsDetailsDTO details = service.getAsyncImportResultDetails(jobId);
			// The job counts as ended only when details exist, their status is neither IMPORTING
			// nor SAVING, and the stored result is no longer IN_PROGRESS; requiring both means
			// neither can be seen ended while the other still runs.
			if (details != null && details.getImportingExportingStatus() != ApiImportingExportingStatus.IMPORTING
					&& details.getImportingExportingStatus() != ApiImportingExportingStatus.SAVING
					&& service.getResult(jobId).status != ImportExportResultStatus.IN_PROGRESS) {
				// The result is fetched again, so what is returned was read after the end was
				// seen.
				return service.getResult(jobId);
			}
			try {
				Thread.sleep(250);
			} catch (InterruptedException e) {
				// Turned into an unchecked exception so callers need not declare
				// InterruptedException.
				throw new IllegalStateException(e);
			}
		}
		throw new IllegalStateException("Import " + jobId + " did not end");
	}

	/** The cells of a sheet of the workbook, row by row, as text. */
	public static List<List<String>> sheet(byte[] workbook, String name) {
		// POI iterates only rows and cells that exist, so list positions need not match sheet
		// columns when cells are blank. Each cell is turned into text by its toString. An unknown
		// sheet name makes getSheet return null, and the forEach then throws.
		try (XSSFWorkbook w = new XSSFWorkbook(new ByteArrayInputStream(workbook))) {
			List<List<String>> rows = new ArrayList<>();
			w.getSheet(name).forEach(row -> {
				List<String> cells = new ArrayList<>();
				row.forEach(cell -> cells.add(cell.toString()));
				rows.add(cells);
			});
			return rows;
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The workbook changed by the editor, written again. */
	public static byte[] edit(byte[] workbook, Consumer<XSSFWorkbook> editor) {
		// The editor changes the open workbook before it is written to a fresh stream; the input
		// array itself is not written to.
		try (XSSFWorkbook w = new XSSFWorkbook(new ByteArrayInputStream(workbook)); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			editor.accept(w);
			w.write(out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A multipart body with the bytes as the part "file". */
	public static MultiValueMap<String, Object> file(byte[] bytes, String fileName) {
		MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
		// A plain ByteArrayResource has no filename, and Spring's multipart writing sends a part
		// as a file only when one is given, so the anonymous subclass supplies it.
		body.add("file", new ByteArrayResource(bytes) {
			@Override
			public String getFilename() {
				return fileName;
			}
		});
		return body;
	}
}
