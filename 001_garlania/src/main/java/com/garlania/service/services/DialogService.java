/*
 * Keeps an in-memory registry of open dialogs and routes every dialog operation to one of four
 * CommandExecutableService instances chosen by the dialog's TableType. openDialog works out the
 * single editor shared by the selected columns and collects the ids of the selected persistables.
 * It then offers the dialog to each registered service until one returns metadata, and caches a
 * DialogData under the id that service chose. The later calls look that DialogData up by dialog id
 * and delegate to the same service, so openDialog must come first. closeDialog removes the entry
 * and either applies or discards the pending changes.
 */
package com.garlania.service.services;

import static com.garlania.service.exception.ManagerException.throwNotFoundIf;
import static com.garlania.service.meta.table.EditorEnum.DIALOG_EDITOR_CUSTOMTYPE;

import com.garlania.data.IPersistable;
import com.garlania.data.project.table.Properties;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.charts.ApiGraphChartData;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.TableManager;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.meta.customtype.CustomTypeMetadata;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.services.dialog.DialogData;
import com.garlania.service.services.dialog.TableType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class DialogService {
  /**
   * Filled once by init from the constructor and only read afterwards. Being a HashMap, the order
   * in which openDialog tries the services is its iteration order, not the order of the put calls.
   */
  private final Map<TableType, CommandExecutableService> services = new HashMap<>();
  /**
   * Concurrent because only openDialog is synchronized; every other method reads or removes
   * entries without the lock.
   */
  private final Map<String, DialogData> dialogCache = new ConcurrentHashMap<>();

  private final TableManager tableManager;
  private final PersistableService persistableService;

  /**
   * Stores the two collaborators used directly and hands the four dialog-capable services to init
   * for registration by table type.
   */
  public DialogService(
    TableManager tableManager,
    CustomTypeService customTypeService,
    InternalTableService internalTableService,
    GeneratedInternalTableService generatedInternalTableService,
    LinearExpressionService linearExpressionService,
    PersistableService persistableService
  ) {
    this.tableManager = tableManager;
    this.persistableService = persistableService;
    init(customTypeService, internalTableService, generatedInternalTableService, linearExpressionService);
  }

  private void init(
    CustomTypeService customTypeService,
    InternalTableService internalTableService,
    GeneratedInternalTableService generatedInternalTableService,
    LinearExpressionService linearExpressionService
  ) {
    services.put(TableType.CUSTOM_TYPE, customTypeService);
    services.put(TableType.INTERNAL_PERSISTABLE, internalTableService);
    services.put(TableType.INTERNAL_GENERATED, generatedInternalTableService);
    services.put(TableType.EXPRESSION_TYPE, linearExpressionService);
  }

  @Transactional
  public synchronized ApiClassMetadata openDialog(
    long scenarioId,
    String tableId,
    ApiIndexSelectionRequest apiIndexSelectionRequest,
    Locale locale,
    String requestedUsername
  ) {
    // The editor check uses the selection list as sent, while computeEditingPersistablesIdList
    // works on the normalized list.
    List<ApiIndexColumnSelection> selectionRanges = apiIndexSelectionRequest.indexSelectionList;
    PersistableTableData<IPersistable> tableData = tableManager.getTableData(tableId);
    // Counts selected columns per editor; for example three columns all using the same editor give
    // a one-entry map with count 3.
    Map<EditorEnum, Long> editors = selectionRanges
      .stream()
      .map(r -> tableData.getPropertyMetadata(r.columnId).getEditor())
      .collect(Collectors.groupingBy(e -> e, Collectors.counting()));
    // An empty selection (zero entries) or columns with mixed editors (two or more entries) both
    // fail here with a not-found error.
    throwNotFoundIf(editors.size() != 1, "Common editor", apiIndexSelectionRequest);
    EditorEnum editor = editors.keySet().iterator().next();

    List<Long> editingPersistablesIdList = computeEditingPersistablesIdList(
      scenarioId,
      tableId,
      apiIndexSelectionRequest,
      locale
    );
    // The first service that returns non-null metadata owns the dialog, and the remaining services
    // are not tried.
    for (Map.Entry<TableType, CommandExecutableService> serviceTableTypeEntry : services.entrySet()) {
      CommandExecutableService service = serviceTableTypeEntry.getValue();
      ApiClassMetadata dialogMeta;
      // custom types resolve their metadata before the dialog is opened
      if (editor == DIALOG_EDITOR_CUSTOMTYPE && service instanceof CustomTypeService customTypeService) {

        CustomTypeMetadata customTypeMetadata = customTypeService.getCustomTypeMetadata(
          scenarioId,
          tableId,
          apiIndexSelectionRequest,
          locale
        );
        // getDialogId is passed as a callback so the service builds the dialog id; this stays
        // collision-free because openDialog holds the instance lock until the id is cached.
        dialogMeta = customTypeService.openDialog(this::getDialogId, editor, customTypeMetadata, requestedUsername);
      } else {
        dialogMeta = service.openDialog(
          scenarioId,
          tableId,
          apiIndexSelectionRequest,
          this::getDialogId,
          editor,
          locale,
          requestedUsername
        );
      }
      // A null result means this service does not handle the editor, so the loop moves on.
      if (dialogMeta != null) {
        String dialogId = dialogMeta.id;
        TableType tableType = serviceTableTypeEntry.getKey();
        DialogData dialogData = new DialogData(
          scenarioId,
          tableId,
          apiIndexSelectionRequest,
          editingPersistablesIdList,
          tableType,
          editor,
          dialogId
        );
        // Caching before returning makes the id usable by every later call; the stored table type
        // decides which service serves it.
        dialogCache.put(dialogId, dialogData);
        return dialogMeta;
      }
    }
    // Reached only when no registered service accepted the editor.
    throw new ManagerException.UnimplementedException("Unsupported editor: " + editor);
  }

  /**
   * Returns the ids of the persistables covered by the selection, in range order. For each
   * normalized range it fetches take() rows starting at rowFrom, under the table properties mapped
   * from the request.
   */
  private List<Long> computeEditingPersistablesIdList(
    long scenarioId,
    String tableId,
    ApiIndexSelectionRequest apiIndexSelectionRequest,
    Locale locale
  ) {
    List<ApiIndexColumnSelection> selectionRanges = apiIndexSelectionRequest.normalizeAndGetIndexSelectionList();
    PersistableTableData<IPersistable> parentTableData = tableManager.getTableData(tableId);
    Properties properties = Utils.mapProperties(apiIndexSelectionRequest.tableProperties, parentTableData);
    List<Long> persistableIdList = new ArrayList<>();
    for (ApiIndexColumnSelection r : selectionRanges) {
      persistableService
        .getPersistables(scenarioId, tableId, properties, locale, r.rowFrom, r.take())
        .forEach(p -> persistableIdList.add(p.getId()));
    }
    return persistableIdList;
  }

  @Transactional(readOnly = true)
  public ApiClassData getDialogData(String dialogId, Locale locale, String requestedUsername, String commandUUID) {
    DialogData dialogData = dialogCache.get(dialogId);

    // Delegates to the service that opened the dialog, identified by the table type stored at
    // openDialog time.
    return services.get(dialogData.getTableType()).data(dialogData, locale, requestedUsername, commandUUID);
  }

  @Transactional(readOnly = true)
  public ApiTableMetadata getTableMetadata(String dialogId, String tableId, Locale locale) {
    DialogData dialogData = dialogCache.get(dialogId);
    return services.get(dialogData.getTableType()).tableMetaInformation(tableId, dialogData, locale);
  }

  @Transactional(readOnly = true)
  public ApiTableData getTableData(
    String dialogId,
    String tableId,
    int skip,
    int take,
    ApiTablePropertiesRequest request,
    Locale locale,
    String requestedUsername
  ) {
    DialogData dialogData = dialogCache.get(dialogId);
    // This path reports an unknown dialog id as not found rather than delegating.
    throwNotFoundIf(dialogData == null, "Dialog", dialogId);

    return services
      .get(dialogData.getTableType())
      .tableData(tableId, request, skip, take, dialogData, locale, requestedUsername);
  }

  @Transactional
  public int updateTableAdd(String commandUUID, String dialogId, String tableId, Locale locale, String requestedUsername) {
    DialogData dialogData = dialogCache.get(dialogId);
    return services.get(dialogData.getTableType()).updateTableAdd(commandUUID, tableId, dialogData, locale, requestedUsername);
  }

  @Transactional
  public void removeByIndex(
    String commandUUID,
    String dialogId,
    String tableId,
    ApiIndexSelectionRequest request,
    Locale locale,
    String requestedUsername
  ) {
    DialogData dialogData = dialogCache.get(dialogId);
    services
      .get(dialogData.getTableType())
      .updateTableRemove(commandUUID, tableId, request, dialogData, locale, requestedUsername);
  }

  @Transactional
  public void updateTableSet(
    String commandUUID,
    String dialogId,
    String tableId,
    ApiIndexSelectionValueRequest request,
    Locale locale,
    String requestedUsername
  ) {
    DialogData dialogData = dialogCache.get(dialogId);
    // An unknown or already closed dialog id is silently ignored here.
    if (dialogData == null) {
      return;
    }
    services
      .get(dialogData.getTableType())
      .updateTableSet(commandUUID, tableId, request, dialogData, locale, requestedUsername);
  }

  @Transactional
  public void closeDialog(String dialogId, boolean ok, Locale locale, String requestedUsername) {
    // Removing first means a repeated close, or a close of an unknown id, is a no-op. After this
    // no other call can reach the dialog.
    DialogData dialogData = dialogCache.remove(dialogId);
    if (dialogData == null) {
      return;
    }
    CommandExecutableService service = services.get(dialogData.getTableType());
    // ok applies the dialog's pending changes through its service; otherwise they are discarded.
    if (ok) {
      service.applyChanges(dialogData, locale, requestedUsername);
    } else {
      service.discardChanges(dialogData, requestedUsername);
    }
  }

  @Transactional(readOnly = true)
  public ApiOptionList options(String dialogId, String propertyId, String searchText,
    int skip, int take, Locale locale) {
    DialogData dialogData = dialogCache.get(dialogId);
    // A null search text is passed on as an empty string, so services never receive null here.
    return services.get(dialogData.getTableType()).options(dialogData, locale, propertyId, searchText == null ? "" : searchText, skip, take);
  }

  @Transactional(readOnly = true)
  public ApiOptionList tableOptions(String dialogId, String tableId, String searchText, int skip, int take,
    ApiIndexSelectionRequest request, Locale locale) {

    DialogData dialogData = dialogCache.get(dialogId);
    return services
      .get(dialogData.getTableType())
      .tableOptions(tableId, request, dialogData, locale, searchText, skip, take);
  }

  @Transactional(readOnly = true)
  public ApiEditorValue getValueAndEditor(String dialogId, String tableId, ApiIndexSelectionRequest request, Locale locale, String requestedUsername) {
    DialogData dialogData = dialogCache.get(dialogId);
    return services.get(dialogData.getTableType()).getValueAndEditor(tableId, request, dialogData, locale, requestedUsername);
  }

  @Transactional
  public void updateParameter(
    String commandUUID,
    String dialogId,
    String parameterId,
    Object value,
    Locale locale,
    String requestedUsername
  ) {
    DialogData dialogData = dialogCache.get(dialogId);

    // a value may arrive wrapped in a map under the "value" key
    if (value instanceof Map<?, ?> map) {
      Object valueInMap = map.get("value");
      if (valueInMap != null) {
        value = map.get("value");
      }
    }

    services.get(dialogData.getTableType()).updateParameter(commandUUID, parameterId, value, dialogData, locale, requestedUsername);
  }

  /**
   * Appends an increasing counter to the short id until the result is not already a cached dialog
   * id. For example, "expr" gives "expr0", or "expr1" if "expr0" is open. The id is not reserved
   * here; it becomes taken only when openDialog puts it in the cache.
   */
  private String getDialogId(String shortId) {
    int index = 0;
    String fullId;
    do {
      fullId = shortId + (index++);
    } while (dialogCache.containsKey(fullId));
    return fullId;
  }

  public ApiGraphChartData getChartData(String dialogId, String chartType, Locale locale) {
    DialogData dialogData = dialogCache.get(dialogId);

    // The cast limits this to dialogs whose table type maps to the LinearExpressionService
    // (EXPRESSION_TYPE); any other dialog fails the cast.
    return ((LinearExpressionService) services.get(dialogData.getTableType())).getChartData(dialogData, chartType, locale);
  }

  public Long getScenarioId(String dialogId) {
    DialogData dialogData = dialogCache.get(dialogId);
    // Unknown dialog ids are reported as not found.
    throwNotFoundIf(null == dialogData, "Dialog", dialogId);
    return dialogData.getScenarioId();
  }
}
