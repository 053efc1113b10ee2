/*
 * Sends user support requests, feature requests, feedback and demo requests to external endpoints
 * whose URLs come from alx.* properties. getZipArchive gathers an uploaded file, a log file and
 * Excel exports of scenarios into a fresh temp folder and zips it. sendSupportMessage_old writes a
 * multipart/form-data body by hand over HttpURLConnection and streams that zip as the "model"
 * part. shareFeedback goes through sendSupportForm, which posts text fields only through
 * RestTemplate. Both form posts count as delivered only when the reply contains
 * RESPONSE_TEST_STRING; requestDemo instead posts JSON and returns the parsed reply.
 */
package com.garlania.service.business.support;

import com.garlania.data.auth.User;
import com.garlania.data.import_export.ExportResult;
import com.garlania.data.scenario.Scenario;
import com.garlania.data.util.StringUtilities;
import com.garlania.service.api.support.ApiRequestDemoRequest;
import com.garlania.service.api.support.ApiRequestDemoResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.CustomTypeManager;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.business.InitialStateManager;
import com.garlania.service.business.import_export.AExportSettings;
import com.garlania.service.business.import_export.ExportExcelSettings;
import com.garlania.service.business.import_export.excel.ExportExcelManager;
import com.garlania.service.business.project_units.ProjectUnitManager;
import com.garlania.service.business.project_units.ProjectUnitsConversionManager;
import com.garlania.service.business.util.FileUtil;
import com.garlania.service.business.util.ThreadUtilities;
import com.garlania.service.business.util.ZipUtil;
import com.garlania.service.localization.LocalizedMessages;

import jakarta.validation.constraints.NotNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MaxUploadSizeExceededException;

@Component
public class SupportManager {

  /**
   * Success marker: a form post counts as delivered only when the reply body contains this exact
   * text.
   */
  public final static String RESPONSE_TEST_STRING = "<p class=\"success\">Your question"
      + " successfully submitted. Thank you!</p>";

  /**
   * 50 MiB, or 52,428,800 bytes. A larger zip archive makes sendSupportMessage_old throw before
   * any request data is written.
   */
  private static final long SUPPORT_FORM_ATTACHMENT_SIZE_LIMIT = 50 * 1024 * 1024;
  private static final Logger LOGGER = LoggerFactory.getLogger(SupportManager.class);
  /**
   * Separator between multipart parts, also written with MINUSMINUS before and after as the
   * closing line. The server can split the parts correctly only if this text never occurs inside a
   * field value or the attachment bytes.
   */
  private final static String MULTIPART_BOUNDARY = "Q29kZSB3YXMgd3JpdHRlbiBieSBOaWtvbGFpIFJhc3NhZGlu";
  private final static String MINUSMINUS = "--";
  private final ScenarioManager scenarioManager;
  private final PersistableManager persistableManager;
  private final TableManager tableManager;
  private final CustomTypeManager customTypeManager;
  private final InitialStateManager initialStateManager;
  private final ExperimentManager experimentManager;
  private final ProjectUnitManager projectUnitManager;
  private final ProjectUnitsConversionManager projectUnitsConversionManager;
  private final BusinessConfiguration businessConfiguration;
  /**
   * Endpoint URLs taken from the alx.* properties, one each for feature requests, the support form
   * and demo requests.
   */
  private final String featureRequestUrl;
  private final String getSupportUrl;
  private final String requestDemoUrl;

  public SupportManager(ScenarioManager scenarioManager,
      PersistableManager persistableManager, TableManager tableManager,
      CustomTypeManager customTypeManager, InitialStateManager initialStateManager,
      ExperimentManager experimentManager,
      ProjectUnitManager projectUnitManager,
      ProjectUnitsConversionManager projectUnitsConversionManager,
      BusinessConfiguration businessConfiguration,
      @Value("${alx.feature-request-url}") String featureRequestUrl,
      @Value("${alx.get-support-url}") String getSupportUrl,
      @Value("${alx.request-demo-url}") String requestDemoUrl) {
    super();
    this.scenarioManager = scenarioManager;
    this.persistableManager = persistableManager;
    this.tableManager = tableManager;
    this.customTypeManager = customTypeManager;
    this.initialStateManager = initialStateManager;
    this.experimentManager = experimentManager;
    this.projectUnitManager = projectUnitManager;
    this.projectUnitsConversionManager = projectUnitsConversionManager;
    this.businessConfiguration = businessConfiguration;
    this.featureRequestUrl = featureRequestUrl;
    this.getSupportUrl = getSupportUrl;
    this.requestDemoUrl = requestDemoUrl;
  }

  public File getZipArchive(byte[] fileBytes, String fileName, Set<Scenario> scenarios, File logFile,
      LocalizedMessages localizedMessages) throws Exception {
    // Every attachment lands in this one temp folder, and the folder's contents are zipped
    // together at the end.
    File outFolder = FileUtil.createTempDirectory();
    // Java deletes registered paths at exit in reverse order of registration, so registering the
    // folder first lets its files be removed before it. A directory is only removed once it is
    // empty.
    outFolder.deleteOnExit();

    // A null or zero-length upload is skipped, so the archive never holds an empty upload file.
    if (fileBytes != null && fileBytes.length != 0) {
      // fileName comes from the caller, so resolveInFolder rejects any name that would land
      // outside the temp folder.
      File tempFile = resolveInFolder(outFolder, fileName);
      FileUtils.writeByteArrayToFile(tempFile, fileBytes);
      tempFile.deleteOnExit();
    }
    if (logFile != null) {
      // The target path keeps the log file's own name and sits directly inside the temp folder.
      File tempLogFile = new File(
          outFolder.getAbsolutePath() + File.separator + logFile.getName());
      FileUtil.copyFile(tempLogFile, logFile);
      tempLogFile.deleteOnExit();
    }
    if (scenarios != null && !scenarios.isEmpty()) {
      exportScenariosToFolder(scenarios, outFolder, localizedMessages);
    }
    // A set with a single scenario names the archive, with colons turned into dots: "Plant:v2"
    // gives "Plant.v2.zip". A null set or a set of several scenarios gives "attachment.zip".
    String zipName = (scenarios != null && scenarios.size() == 1
        ? scenarios.iterator().next().getName().replace(":", ".")
        : "attachment");

    return (ZipUtil.addFolderToZip(outFolder.getAbsolutePath(), zipName + ".zip",
        outFolder.listFiles(), true));
  }

  /**
   * Canonicalizes both paths so that ".." segments are resolved before the check. A name that
   * resolves to the folder itself or anywhere outside it, such as "../x", raises IOException
   * instead of returning a File.
   */
  private static File resolveInFolder(File folder, String name) throws IOException {
    File base = folder.getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
      throw new IOException("Invalid file name: " + name);
    }
    return (target);
  }

  private void exportScenariosToFolder(Set<Scenario> scenarios, File outFolder,
      LocalizedMessages localizedMessages) throws IOException {
    // One exporter serves every scenario in the set and carries the caller's LocalizedMessages.
    ExportExcelManager exportExcelManager = new ExportExcelManager(persistableManager,
        tableManager, customTypeManager, initialStateManager,
        experimentManager, projectUnitManager, projectUnitsConversionManager,
        localizedMessages);
    for (Scenario s : scenarios) {
      // Each scenario is reloaded by id, so the export uses what ScenarioManager returns, while
      // the file name still comes from the passed object.
      Scenario exportingScenario = scenarioManager.getScenario(s.getScenarioId());
      AExportSettings exportSettings = new ExportExcelSettings(exportingScenario,
          true, true, true, true);
      ExportResult exportResult = exportExcelManager.exportScenario(exportSettings, null, null,
          null, businessConfiguration);

      // Scenarios that share a name map to the same .xlsx path, and writeByteArrayToFile
      // overwrites, so only the last export of that name stays.
      File tempFile = resolveInFolder(outFolder, s.getName() + ".xlsx");

      FileUtils.writeByteArrayToFile(tempFile, exportResult.getByteArray());
      tempFile.deleteOnExit();
    }
  }

  /**
   * Posts a support request (support true) or a feature request. It writes the text parts, then a
   * "model" file part streamed from the zip archive, then the closing boundary. It throws when the
   * reply lacks RESPONSE_TEST_STRING and returns without error when the thread is canceled.
   */
  public void sendSupportMessage_old(String fullName, String company, String orderNo,
      String detectEdition, String userEmail, String question, String browser, String fileName,
      byte[] fileBytes, Set<Scenario> scenarios, File logFile, String bundleVersion,
      boolean support,
      LocalizedMessages localizedMessages) throws Exception {
    URLConnection connection = null;
    HttpURLConnection httpc = null;
    try {
      String urlString = support ? getSupportUrl : featureRequestUrl;
      URL url = new URL(urlString);
      connection = url.openConnection();
      httpc = (HttpURLConnection)connection;
      httpc.setRequestMethod("POST");
      connection.setDoInput(true);
      connection.setDoOutput(true);
      // Waits at most 30 seconds for reply data on each read.
      connection.setReadTimeout(30000);
      connection.setUseCaches(false);
      HashMap<String, String> fields = new HashMap<String, String>();
      fields.put("fullname", fullName);
      fields.put("email", userEmail);
      fields.put("question", question);
      fields.put("browser", browser);
      fields.put("version", bundleVersion);
      // Only support requests carry organization, order number, edition, this JVM's OS description
      // and the __iform marker. Feature requests send just the five common fields.
      if (support) {
        fields.put("organization", company);
        fields.put("orderno", orderNo);
        fields.put("edition", detectEdition);
        fields.put("os", System.getProperty("os.name") + ", "
            + System
                .getProperty("os.arch")
            + ", " + System.getProperty("os.version"));
        fields.put("__iform", "support");
      }

      StringBuilder fieldsData = new StringBuilder();
      // HashMap iteration order is unspecified, so the text parts can go out in any order; the
      // server reads form fields by name.
      for (String fieldName : fields.keySet()) {
        fieldsData.append(MINUSMINUS);
        fieldsData.append(MULTIPART_BOUNDARY);
        fieldsData.append("\r\n");
        fieldsData.append("Content-Disposition: form-data; name=\"");
        fieldsData.append(fieldName);
        fieldsData.append('\"');
        fieldsData.append("\r\n");
        fieldsData.append("\r\n");
        fieldsData.append(fields.get(fieldName));
        fieldsData.append("\r\n");
      }

      File file = null;
      // An archive is built when there are scenarios, a non-empty file name or a log file;
      // otherwise file stays null.
      if ((scenarios != null
          && !scenarios.isEmpty())
          || !StringUtilities.isEmpty(fileName)
          || logFile != null) {
        file = getZipArchive(fileBytes, fileName, scenarios, logFile, localizedMessages);
      }
      if (file != null
          && file.length() > SUPPORT_FORM_ATTACHMENT_SIZE_LIMIT) {
        throw new MaxUploadSizeExceededException(SUPPORT_FORM_ATTACHMENT_SIZE_LIMIT);
      } else {
        // The model part header is written even when there is no archive, with an empty filename
        // and no content, so the form always contains that field.
        fieldsData.append(MINUSMINUS);
        fieldsData.append(MULTIPART_BOUNDARY);
        fieldsData.append("\r\n");
        fieldsData.append("Content-Disposition: form-data; name=\"model\"; filename=\"");
        fieldsData.append(file == null ? "" : file.getName());
        fieldsData.append('\"');
        fieldsData.append("\r\n");
        fieldsData.append("Content-Type: application/octet-stream");
        fieldsData.append("\r\n");
        fieldsData.append("\r\n");

      }

      String fieldsDataString = fieldsData.toString();

      // Closing delimiter: the CRLF ends the last part's content, then comes the boundary with its
      // trailing "--".
      String terminationString = "\r\n" + MINUSMINUS + MULTIPART_BOUNDARY + MINUSMINUS
          + "\r\n\r\n";

      connection.setRequestProperty("Content-Type", "multipart/form-data; boundary="
          + MULTIPART_BOUNDARY);

      byte[] bytes = fieldsDataString.getBytes(StandardCharsets.UTF_8);

      // Content-Length counts encoded bytes, not characters
      long length = bytes.length + terminationString.length();

      // The archive is streamed later rather than held in memory, so only its size joins the
      // count. terminationString is ASCII, so its character count equals its byte count. For
      // example, 400 header bytes plus a 1,000-byte zip give 1,400 plus the terminator's length.
      if (file != null) {
        length += file.length();
      }

      // The declared length must match exactly the bytes written below, so any change to the parts
      // written must also change this count.
      connection.setRequestProperty("Content-Length", Long.toString(length));
      connection.connect();

      connection.getOutputStream().write(bytes);
      connection.getOutputStream().flush();

      // One 32 KiB buffer serves both the upload chunks and the reply read.
      byte[] buffer = new byte[32 * 1024];
      if (file != null) {
        try (FileInputStream fileStream = new FileInputStream(file)) {
          while (true) {
            // Cancellation is checked before each chunk. Returning here leaves the body
            // incomplete, and the finally block still closes and disconnects.
            if (ThreadUtilities.isCanceled()) {
              return;
            }
            int bytesRead = fileStream.read(buffer);
            if (bytesRead == -1) {
              break;
            }
            connection.getOutputStream().write(buffer, 0, bytesRead);
          }
        }
        connection.getOutputStream().flush();
      }

      bytes = terminationString.getBytes(StandardCharsets.UTF_8);
      // The field values, including email and question text, go to the info log.
      LOGGER.info(fields.toString());
      connection.getOutputStream().write(bytes);
      connection.getOutputStream().flush();
      connection.getOutputStream().close();

      // A cancel noticed after the upload skips reading the reply and the delivery check.
      if (ThreadUtilities.isCanceled()) {
        return;
      }

      int offset = 0;
      int l = 1024;

      // Accumulates reply bytes from the start of the buffer until read returns 0 or -1.
      while ((l = connection.getInputStream().read(buffer, offset, l)) > 0) {
        offset += l;
      }

      String response = new String(buffer, 0, offset, StandardCharsets.UTF_8);
      // For an error status, getInputStream throws before this point. Any other reply without the
      // marker is treated as undelivered.
      if (!response.contains(RESPONSE_TEST_STRING)) {
        throw new Exception("Message is not delivered. No response received.");
      }


    } finally {
      // Cleanup failures, including getInputStream throwing again after an error status, are only
      // logged at debug level, so they cannot replace the exception already in flight.
      if (connection != null) {
        try {
          connection.getInputStream().close();
        } catch (Throwable e) {
          LOGGER.debug("Exception", e);
        }
      }

      if (httpc != null) {
        try {
          httpc.disconnect();
        } catch (Throwable e) {
          LOGGER.debug("Exception", e);
        }
      }
    }
  }

  /**
   * Sends feedback through the support form without attachments. The text argument becomes the
   * question field, and browser and text are passed on in the order sendSupportForm expects.
   */
  public void shareFeedback(@NotNull User user, String edition, String version, String text,
      String browser) throws Exception {
    sendSupportForm(user, edition, version, browser, text);
  }

  /**
   * Posts the user's profile as JSON to the demo endpoint and returns the deserialized body, which
   * is null when the reply has no body. With RestTemplate's default error handler, a 4xx or 5xx
   * status throws instead.
   */
  public ApiRequestDemoResponse requestDemo(@NotNull User user) {
    // Both company and organization are filled from getOrganization.
    ApiRequestDemoRequest requestBody =
        ApiRequestDemoRequest.builder().firstname(user.getFirstName())
            .lastname(user.getLastName()).email(user.getEmail())
            .country(user.getCountry()).company(user.getOrganization())
            .title(user.getJobTitle()).organization(user.getOrganization())
            .phone(user.getPhone()).professionalfield(user.getProfessionalField()).build();
    // Create headers
    HttpHeaders headers = new HttpHeaders();
    headers.setContentType(MediaType.APPLICATION_JSON);
    HttpEntity<ApiRequestDemoRequest> httpEntity = new HttpEntity<ApiRequestDemoRequest>(requestBody,
        headers);

    // Create RestTemplate and perform the request
    RestTemplate restTemplate = new RestTemplate();
    ResponseEntity<ApiRequestDemoResponse> response = restTemplate
        .exchange(requestDemoUrl, HttpMethod.POST, httpEntity, ApiRequestDemoResponse.class);

    ApiRequestDemoResponse result = response.getBody();

    return (result);
  }


  private void sendSupportForm(@NotNull User user, String edition, String version, String browser,
      String question)
      throws Exception {
    // LinkedMultiValueMap keeps insertion order, so the parts go out in the order they are added.
    LinkedMultiValueMap<String, String> form = new LinkedMultiValueMap<>();
    form.add("fullname", user.getFullName());
    form.add("email", user.getEmail());
    form.add("question", question);
    form.add("browser", browser);
    form.add("version", version);
    form.add("organization", user.getOrganization());
    // The order number is always the literal "empty" on this path.
    form.add("orderno", "empty");
    form.add("edition", edition);
    form.add("os",
        System.getProperty("os.name") + ", "
            + System
                .getProperty("os.arch")
            + ", " + System.getProperty("os.version"));
    form.add("__iform", "support");

    HttpHeaders headers = new HttpHeaders();
    // With a multipart content type, RestTemplate writes the map as form-data parts and generates
    // its own boundary.
    headers.setContentType(MediaType.MULTIPART_FORM_DATA);

    HttpEntity<MultiValueMap<String, String>> requestEntity = new HttpEntity<>(form, headers);
    RestTemplate restTemplate = new RestTemplate();
    // Under the default error handler, an error status throws here, so only a non-error reply
    // reaches the marker check.
    ResponseEntity<String> response = restTemplate.postForEntity(getSupportUrl, requestEntity,
        String.class);
    // The form is logged only after the post has returned.
    LOGGER.info(form.toString());
    if (response.getBody() == null
        || !response.getBody().contains(RESPONSE_TEST_STRING)) {
      throw new Exception("Message is not delivered. No response received.");
    }
  }


}
