/*
 * Serves a catalog of bundled example scenarios read at startup from a JSON resource chosen by
 * configuration: PLE, sandbox, or otherwise PRO. Disabled entries are dropped and the rest are
 * keyed by name. The catalog can be listed, filtered by scenario type and sorted by name. Selected
 * examples can be imported by loading their bundled Excel file and passing it to
 * ImportScenarioService under a localized, project-unique scenario name. Help pages are turned
 * into HTML fragments: the extracted content is cached per example, then links and images are
 * rewritten against the current request's base URL. On desktop, embedded YouTube players are
 * replaced by thumbnail links.
 */
package com.garlania.service.services;

import static com.garlania.service.exception.ManagerException.throwNotFoundIf;

import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.service.api.import_export.ApiExample;
import com.garlania.service.api.import_export.ApiImportResponse;
import com.garlania.service.business.BusinessConfiguration;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.import_export.excel.ExcelUtil;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.helpers.AlxExample;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
public class ExamplesService {
  private final ImportScenarioService importScenarioService;
  private final ScenarioManager scenarioManager;
  private final IAlxMessageSource messageSource;
  private final BusinessConfiguration businessConfiguration;
  private final PlatformConfiguration platformConfiguration;
  /**
   * Folder of the example Excel files; only PLE uses the ple folder, so sandbox examples are read
   * from the pro folder.
   */
  private final String ALX_PRO_EXAMPLES_LOCATION = "examples/pro/";
  private final String ALX_PLE_EXAMPLES_LOCATION = "examples/ple/";
  /**
   * Example name to definition, holding enabled examples only. Names come from the JSON, and
   * Collectors.toMap fails construction if two enabled entries share a name.
   */
  private final Map<String, AlxExample> examplesMap;
  /**
   * Read on every getExampleHtml call to build the absolute base URL for rewritten links.
   */
  private final HttpServletRequest request;

  /**
   * Caches the extracted help fragment before any URL rewriting, so the cached content does not
   * depend on the requesting host.
   */
  private final Map<String, String> exampleIdToHelpHtml = new ConcurrentHashMap<>();

  @SneakyThrows
  public ExamplesService(
    ImportScenarioService importScenarioService,
    ScenarioManager scenarioManager,
    IAlxMessageSource messageSource,
    BusinessConfiguration businessConfiguration,
    PlatformConfiguration platformConfiguration,
    HttpServletRequest request
  ) {
    this.importScenarioService = importScenarioService;
    this.scenarioManager = scenarioManager;
    this.messageSource = messageSource;
    this.businessConfiguration = businessConfiguration;
    this.platformConfiguration = platformConfiguration;
    this.request = request;

    ObjectMapper om = new ObjectMapper();
    String examplesJsonPath;
    if (businessConfiguration.isPLE()) {
      examplesJsonPath = "examples/examplesPLE.json";
    } else if (businessConfiguration.isSandbox()) {
      examplesJsonPath = "examples/examplesSandbox.json";
    } else {
      examplesJsonPath = "examples/examplesPRO.json";
    }

    examplesMap =
      om
        .readValue(
          ExamplesService.class.getClassLoader().getResourceAsStream(examplesJsonPath).readAllBytes(),
          new TypeReference<List<AlxExample>>() {}
        )
        .stream()
        .filter(v -> !v.isDisabled())
        .collect(Collectors.toMap(AlxExample::getName, v -> v));
  }

  /**
   * A null scenarioType returns every enabled example. Sorting by name gives a stable order across
   * calls.
   */
  public List<ApiExample> getExamplesList(ScenarioType scenarioType) {
    return examplesMap
      .values()
      .stream()
      .filter(v -> scenarioType == null || v.getScenarioType() == scenarioType)
      .sorted(Comparator.comparing(AlxExample::getName))
      .map(alxExample ->
        new ApiExample(
          alxExample.getDisplayNameMessageCode(),
          alxExample.getScenarioType(),
          alxExample.getHelpLink(),
          alxExample.getName()
        )
      )
      .collect(Collectors.toList());
  }

  @Transactional
  public List<ApiImportResponse> importExamples(
    List<String> examplesToImport,
    Locale locale,
    Long projectId,
    String username
  ) {
    // Same import with notifications left enabled (disabledNotification false).
    return importExamples(examplesToImport, locale, projectId, username, false);
  }

  @Transactional
  public List<ApiImportResponse> importExamples(
    List<String> examplesToImport,
    Locale locale,
    Long projectId,
    String username,
    boolean disabledNotification
  ) {
    // Loads each requested example's bundled file, then imports it, returning one response per
    // requested id in the same order. I/O failures are rethrown unchecked.
    LocalizedMessages localizedMessages = new LocalizedMessages(locale, messageSource);
    return examplesToImport
      .stream()
      .map(exampleId -> {
        AlxExample alxExample = examplesMap.get(exampleId);

        try (
          InputStream fileInputStream = this.getClass()
            .getClassLoader()
            .getResourceAsStream(
              (businessConfiguration.isPLE() ? ALX_PLE_EXAMPLES_LOCATION : ALX_PRO_EXAMPLES_LOCATION) +
              ExcelUtil.addExtensionIfNeeded(alxExample.getFileName())
            )
        ) {
          assert fileInputStream != null;

          byte[] file = fileInputStream.readAllBytes();

          return Pair.of(alxExample, file);
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      })
      .map(exampleDataPair -> {
        AlxExample alxExample = exampleDataPair.getFirst();
        byte[] bytes = exampleDataPair.getSecond();
        String fileName = alxExample.getFileName();
        // The localized display name is adjusted by generateValidName so it is valid within the
        // target project.
        String newScenarioName = scenarioManager.generateValidName(
          localizedMessages.getMessage(alxExample.getDisplayNameMessageCode()),
          projectId
        );

        // The import is always run with Locale.ENGLISH, whatever locale the caller passed.
        return importScenarioService.importScenarioFromExcelInAsyncThread(
          bytes,
          fileName,
          newScenarioName,
          new ArrayList<>(),
          true,
          false,
          false,
          Locale.ENGLISH,
          projectId,
          username,
          disabledNotification
        );
      })
      .collect(Collectors.toList());
  }

  public ResponseEntity<String> getExampleHtml(@NotNull String exampleId) {
    throwNotFoundIf(!examplesMap.containsKey(exampleId), "Example", exampleId);

    AlxExample example = examplesMap.get(exampleId);

    // Only the first request per example reads /public/help/en/<helpLink>, always the English
    // page. It keeps the element with id mdcontent and strips its content-nav and params blocks.
    // If loading throws, nothing is cached and the next call retries.
    String html = exampleIdToHelpHtml.computeIfAbsent(
      exampleId,
      id -> {
        try (
          InputStream inputStream = ExamplesService.class.getResourceAsStream(
            "/public/help/en/" + example.getHelpLink()
          )
        ) {
          throwNotFoundIf(null == inputStream, "Help link", example.getHelpLink());
          Document doc = Jsoup.parse(inputStream, StandardCharsets.UTF_8.name(), "");
          Element content = doc.getElementById("mdcontent");
          content.select("div.content-nav").remove();
          content.select("dl.params").remove();
          return content.html();
        } catch (IOException e) {
          throw new RuntimeException(e);
        }
      }
    );

    StringBuilder baseUrlBuilder = new StringBuilder();
    baseUrlBuilder
      .append(request.getScheme())
      .append("://")
      .append(request.getServerName())
      .append(":")
      .append(request.getServerPort())
      .append(request.getContextPath());
    if (!request.getContextPath().endsWith("/")) {
      baseUrlBuilder.append("/");
    }
    baseUrlBuilder.append("help/examples/");
    String baseUrl = baseUrlBuilder.toString();

    Element mdContent = Jsoup.parseBodyFragment(html).body();

          // Every image src gets the base URL prefixed as it stands, whatever form it already has.
          mdContent.select("img[src]").forEach(img -> img.attr("src", baseUrl + img.attr("src")));

          mdContent
            .select("a[href]")
            .forEach(a -> {
              String href = a.attr("href").trim();
              // In-page anchors starting with "#" stay untouched; all other links become
              // base-relative and open in a new tab.
              if (!href.startsWith("#")) {
                a.attr("href", baseUrl + href);
                a.attr("target", "_blank");
              }
            });

          // Only div.youtubediv blocks holding an iframe#ytplayer whose src yields an id are
          // rewritten; other blocks keep their player.
          if (platformConfiguration.isDesktop()) {
            mdContent
              .select("div.youtubediv")
              .forEach(div -> {
                Element iframe = div.selectFirst("iframe#ytplayer");
                if (null != iframe) {
                  String src = iframe.attr("src");
                  String videoId = extractYoutubeVideoId(src);
                  if (null != videoId) {
                    // on desktop, replace the embedded player with a linked thumbnail image
                    Element anchor = new Element("a");
                    anchor.attr("target", "_blank");
                    anchor.attr("href", "https://www.youtube.com/watch?v=" + videoId);
                    Element img = new Element("img");
                    img.attr("src", "https://i.ytimg.com/vi_webp/" + videoId + "/sddefault.webp");
                    anchor.appendChild(img);
                    div.empty();
                    div.appendChild(anchor);
                  }
                }
              });
          }

    return ResponseEntity.ok().body(mdContent.html());
  }

  @Nullable
  private String extractYoutubeVideoId(String url) {
    if (null == url) {
      return null;
    }
    // Define the regex pattern to match YouTube video ID
    Pattern pattern = Pattern.compile("youtube\\.com/embed/([a-zA-Z0-9_-]+)");

    Matcher matcher = pattern.matcher(url);

    // Check if the pattern matches
    if (matcher.find()) {
      // Return the ID if found
      return matcher.group(1);
    } else {
      // Return null if the ID is not found
      return null;
    }
  }
}
