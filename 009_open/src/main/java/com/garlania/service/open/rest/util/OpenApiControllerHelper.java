/*
 * Converts internal table, chart, scenario and experiment structures into the stricter shapes
 * served by the open REST API. It also looks up importable scenarios in a database and packages
 * Excel bytes as a download response. Loosely typed property lists, whose values are plain
 * objects, are split into typed cell or property records chosen by each value's runtime type. A
 * className field records which record was chosen. Display names and indicator descriptions are
 * translated through the injected translation service using the caller's locale. The helper keeps
 * no state beyond its three injected collaborators, so its methods can be called in any order.
 */
package com.garlania.service.open.rest.util;

import com.garlania.data.custom_type.DBConnectionProperties;
import com.garlania.data.database.ConnectionStatus;
import com.garlania.data.database.DBHelper;
import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.scenario.ScenarioType;
import com.garlania.data.util.Pair;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.charts.ApiTableChartData;
import com.garlania.service.api.scenario.ApiScenarioBasicResponse;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiIndicator;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.TableManager;
import com.garlania.service.business.import_export.ImportingScenarioData;
import com.garlania.service.business.import_export.excel.ExcelUtil;
import com.garlania.service.open.api.ApiBaseIndexSelectionValueRequest;
import com.garlania.service.open.api.ApiExperimentResultOption;
import com.garlania.service.open.api.ApiScenarioData;
import com.garlania.service.open.api.ApiStrictClassData;
import com.garlania.service.open.api.ApiStrictTableChartData;
import com.garlania.service.open.api.ApiStrictTableData;
import com.garlania.service.open.api.ApiTableMeta;
import com.garlania.service.open.api.ApiValidationIssue;
import com.garlania.service.services.ImportScenarioService;
import com.garlania.service.services.TranslationService;

import java.lang.reflect.InvocationTargetException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.jetbrains.annotations.NotNull;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class OpenApiControllerHelper {
    /**
     * Injected through the Lombok-generated constructor; experimentManager is used only by
     * getExperimentData.
     */
    private final ExperimentManager experimentManager;
    private final TranslationService translationService;
    private final TableManager tableManager;

    /**
     * Builds one metadata entry per table the manager returns, skipping any table that lists TO
     * among its scenario types. Names are translated into the given locale, and the scenario type
     * array is exposed as a list.
     */
    public List<ApiTableMeta> getTablesMeta(@NotNull Locale locale) {
        return tableManager.getTableDatas().stream()
                // ignore table with TO scenario type
                .filter(td -> Arrays.stream(td.getScenarioTypes()).noneMatch(st -> ScenarioType.TO == st))
                .map(td -> ApiTableMeta.builder()
                        .id(td.getId())
                        .name(translationService.translate(td.getTableDisplayName(), locale))
                        .scenarioTypes(Arrays.asList(td.getScenarioTypes()))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Finds, for each requested name in order, the matching scenario among those the import
     * service reads from the given database. A name with no match yields a null entry, so the
     * result keeps the input's length and order. Example: names [a, x] where only a exists give
     * [dataA, null]. If the connection check reports anything other than an existing database, an
     * empty list is returned instead.
     */
    public List<ImportingScenarioData> getImportingScenarioData(DBConnectionProperties connectionProperties, List<String> importingScenarioNameList, ImportScenarioService importScenarioService) {
        if (DBHelper.checkConnection(connectionProperties) == ConnectionStatus.CONNECTION_EXIST_DATABASE) {
            List<ImportingScenarioData> scenarioListFromDB = importScenarioService.getAvailableScenarioListFromDB(connectionProperties);
            // Matching uses equals, so it is case-sensitive. If the database list holds two
            // scenarios with the same name, findAny may return either of them.
            return importingScenarioNameList.stream().map(scenarioName -> scenarioListFromDB.stream()
                    .filter(importingScenarioData -> importingScenarioData.getScenarioName().equals(scenarioName))
                    .findAny().orElse(null)
            ).collect(Collectors.toList());
        } else {
            // List.of() is immutable, so callers cannot add to this empty result.
            return List.of();
        }
    }

    public IExperimentData getExperimentData(Long rcId) {
        return experimentManager.getRC(rcId);
    }

    /**
     * Copies the total count and converts each entity. A null entity list stays null rather than
     * becoming empty.
     */
    public ApiStrictTableData toStrictTableData(ApiTableData apiTableData) {
        return ApiStrictTableData.builder()
                .totalEntityCount(apiTableData.totalEntityCount)
                .entityList(null != apiTableData.entityList ? apiTableData.entityList.stream().map(this::toStrictClassData).collect(Collectors.toList()) : null)
                .build();
    }

    /**
     * Turns one entity's properties into typed records by testing the value's runtime type in a
     * fixed order: String, Boolean, Number, then anything else. A null value fails every
     * instanceof test and lands in the object branch. The entity's propertiesList must be non-null
     * or the stream call throws.
     */
    private ApiStrictClassData toStrictClassData(ApiClassData classData) {
        ApiStrictClassData result = new ApiStrictClassData();
        result.id = classData.id;
        result.name = classData.name;
        result.excluded = classData.excluded;
        result.propertiesList = classData.propertiesList.stream().map(p -> {
            if (p.value instanceof String) {
                return ApiStrictClassData.ApiStringPropertyData.builder()
                        .key(p.key)
                        .editor(p.editor)
                        .editable(p.editable)
                        .value((String) p.value)
                        .className(ApiStrictClassData.ApiStringPropertyData.class.getSimpleName())
                        .build();
            } else if (p.value instanceof Boolean) {
                return ApiStrictClassData.ApiBooleanPropertyData.builder()
                        .key(p.key)
                        .editor(p.editor)
                        .editable(p.editable)
                        .value((Boolean) p.value)
                        .className(ApiStrictClassData.ApiBooleanPropertyData.class.getSimpleName())
                        .build();
            } else if (p.value instanceof Number) {
                // Every Number subtype, including Integer and Long, is widened to double; for
                // example, Integer 5 becomes 5.0.
                return ApiStrictClassData.ApiNumberPropertyData.builder()
                        .key(p.key)
                        .editor(p.editor)
                        .editable(p.editable)
                        .value(((Number) p.value).doubleValue())
                        .className(ApiStrictClassData.ApiNumberPropertyData.class.getSimpleName())
                        .build();
            } else {
                // A List value is wrapped as a single-entry map under the key list, so [1, 2]
                // becomes {list=[1, 2]}. A null value is not a List, so it reaches the builder
                // unwrapped and never goes through Map.of, which rejects nulls.
                Object adjustedValue = p.value instanceof List ? Map.of("list", p.value) : p.value;
                return ApiStrictClassData.ApiObjectPropertyData.builder()
                        .key(p.key)
                        .editor(p.editor)
                        .editable(p.editable)
                        .value(adjustedValue)
                        .className(ApiStrictClassData.ApiObjectPropertyData.class.getSimpleName())
                        .build();
            }
        }).collect(Collectors.toList());
        return result;
    }

    /**
     * Keeps only rows whose first property is an Integer keyed id and whose second is a String
     * keyed description; other rows are dropped silently. Of the remaining properties, only Double
     * values become key/value data, so Integer or String cells after position two are skipped.
     * Example: [id=3, description="x", cost=1.5, label="y"] gives id 3, description x, data
     * [cost=1.5]. The chart's entityList must be non-null.
     */
    public List<ApiExperimentResultOption> toExperimentResultOptions(@NotNull ApiTableChartData tableChartData) {
        return tableChartData.entityList.stream()
                .filter(e -> e.propertiesList.size() >= 2
                        && "id".equals(e.propertiesList.get(0).getKey())
                        && e.propertiesList.get(0).getValue() instanceof Integer
                        && "description".equals(e.propertiesList.get(1).getKey())
                        && e.propertiesList.get(1).getValue() instanceof String)
                .map(e -> ApiExperimentResultOption.builder()
                        .id((Integer) e.propertiesList.get(0).getValue())
                        .description((String) e.propertiesList.get(1).getValue())
                        .data(e.propertiesList.subList(2, e.propertiesList.size()).stream()
                                .filter(c -> c.getValue() instanceof Double)
                                .map(c -> ApiExperimentResultOption.KeyValue.builder().key(c.getKey()).value((Double) c.getValue()).build())
                                .collect(Collectors.toList()))
                        .build())
                .collect(Collectors.toList());
    }

    /**
     * Builds one issue per entity that has exactly two properties: a String message followed by a
     * List of sources. A null entity list gives an immutable empty list. Each issue is created
     * reflectively, so T needs an accessible no-argument constructor. Any reflection failure is
     * rethrown unchecked and aborts the whole conversion.
     */
    public <T extends ApiValidationIssue> List<T> toValidationIssues(@NotNull Class<T> clazz, @NotNull Locale locale, @NotNull ApiTableData apiTableData) {
        return Optional.ofNullable(apiTableData.entityList)
                .map(l -> l.stream()
                        .filter(e -> 2 == e.propertiesList.size()
                                && e.propertiesList.get(0).value instanceof String
                                && e.propertiesList.get(1).value instanceof List)
                        .map(e -> {
                            T issue;
                            try {
                                issue = clazz.getDeclaredConstructor().newInstance();
                            } catch (InstantiationException | IllegalAccessException | NoSuchMethodException |
                                     InvocationTargetException ex) {
                                throw new RuntimeException(ex);
                            }
                            issue.setMessage((String) e.propertiesList.get(0).value);

                            ArrayList<String> sources = new ArrayList<>();
                            // Raw List cast: elements that are not ApiIndicator are skipped. A
                            // list holding only other objects therefore yields an empty source
                            // list rather than an error.
                            for (Object indicatorObject : (List) e.propertiesList.get(1).value) {
                                if (indicatorObject instanceof ApiIndicator) {
                                    ApiIndicator indicator = (ApiIndicator) indicatorObject;
                                    // Each indicator's linkDescription is translated into the
                                    // caller's locale and kept in list order.
                                    sources.add(translationService.translate(indicator.linkDescription, locale));
                                }
                            }
                            issue.setSource(sources);
                            return issue;
                        })
                        .collect(Collectors.toList()))
                .orElse(Collections.emptyList());
    }

    /**
     * Copies the selection list and table properties by reference into the internal request type.
     * The value comes from getValueObject rather than a field.
     */
    public ApiIndexSelectionValueRequest toApiIndexSelectionValueRequest(ApiBaseIndexSelectionValueRequest request) {
        ApiIndexSelectionValueRequest result = new ApiIndexSelectionValueRequest();
        result.indexSelectionList = request.indexSelectionList;
        result.tableProperties = request.tableProperties;
        result.value = request.getValueObject();
        return result;
    }

    public ApiScenarioData toApiScenarioData(ApiScenarioBasicResponse response) {
        return ApiScenarioData.builder()
                .id(response.getId())
                .name(response.getName())
                .type(response.getType())
                .build();
    }

    /**
     * Copies id, type and count, then turns each row's cells into typed cells. The row's id and
     * checked flag are carried over unchanged. The chart's entityList and each row's
     * propertiesList must be non-null.
     */
    public ApiStrictTableChartData toStrictTableChartData(ApiTableChartData tableChartData) {
        ApiStrictTableChartData result = new ApiStrictTableChartData(tableChartData.id, tableChartData.type);
        result.totalEntityCount = tableChartData.totalEntityCount;
        result.entityList = tableChartData.entityList.stream().map(r -> ApiStrictTableChartData.Row.builder()
                .id(r.id)
                .checked(r.checked)
                .propertiesList(r.propertiesList.stream().map(c -> {
                    // Integer is tested before Number, so Integer 7 stays a CellInteger while Long
                    // 7 becomes CellDouble 7.0.
                    if (c.value instanceof Integer) {
                        return ApiStrictTableChartData.CellInteger.builder()
                                .key(c.getKey())
                                .value((Integer) c.value)
                                .className(ApiStrictTableChartData.CellInteger.class.getSimpleName())
                                .build();
                    } else if (c.value instanceof Number) {
                        return ApiStrictTableChartData.CellDouble.builder()
                                .key(c.getKey())
                                .value(((Number) c.value).doubleValue())
                                .className(ApiStrictTableChartData.CellDouble.class.getSimpleName())
                                .build();
                    } else {
                        // Any other value, including a Boolean or a list, is turned into text with
                        // toString; a null value stays null.
                        return ApiStrictTableChartData.CellString.builder()
                                .key(c.getKey())
                                .value(null != c.value ? c.value.toString() : null)
                                .className(ApiStrictTableChartData.CellString.class.getSimpleName())
                                .build();
                    }
                }).collect(Collectors.toList())
        ).build()).collect(Collectors.toList());
        return result;
    }

    /**
     * Wraps a name/bytes pair as an attachment download with HTTP 200. The name first passes
     * through ExcelUtil.addExtensionIfNeeded and is then URL-encoded as UTF-8. URLEncoder turns
     * spaces into +, which is replaced with %20 so the filename keeps its spaces. Example: my
     * report becomes my%20report.
     */
    public ResponseEntity<byte[]> excelBytesToEntity(Pair<String, byte[]> result) {
        HttpHeaders header = new HttpHeaders();
        String filename = ExcelUtil.addExtensionIfNeeded(result.getFirst());
        String encodedFilename = URLEncoder.encode(filename, StandardCharsets.UTF_8).replace("+", "%20");
        header.setContentType(MediaType.APPLICATION_OCTET_STREAM);
        header.add("Content-Disposition", "attachment; filename=" + encodedFilename);
        // Lets browser scripts on another origin read Content-Disposition, and so the filename;
        // under CORS that header is otherwise hidden from them.
        header.add("Access-Control-Expose-Headers", "Content-Disposition");
        return new ResponseEntity<>(result.getSecond(), header, HttpStatus.OK);
    }
}
