/*
 * Base for services that back table-editing dialogs for a scenario. Subclasses implement opening
 * the dialog, reading table data and metadata, and adding, removing and setting values. This class
 * applies or discards the pending command kept in CommandStack under an id built from the scenario
 * and the runtime class. A static map shared by every instance and subclass caches dialog data by
 * string key. DialogDataCacheDto and ApiClassDataForCache are the shapes stored there.
 */
package com.garlania.service.services;

import com.garlania.data.IModelObject;
import com.garlania.service.api.ApiClassData;
import com.garlania.service.api.ApiClassMetadata;
import com.garlania.service.api.ApiEditorValue;
import com.garlania.service.api.ApiOptionList;
import com.garlania.service.api.table.ApiIndexColumnSelection;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.api.table.ApiIndexSelectionValueRequest;
import com.garlania.service.api.table.ApiTableData;
import com.garlania.service.api.table.ApiTableMetadata;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.meta.table.EditorEnum;
import com.garlania.service.meta.table.PersistableTableData;
import com.garlania.service.services.dialog.DialogData;

import jakarta.persistence.EntityManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.jetbrains.annotations.Nullable;
import org.springframework.transaction.annotation.Transactional;

public abstract class CommandExecutableService {

    protected final CommandStack commandStack;

    protected final EntityManager entityManager;

    /**
     * Shared across all subclasses and instances. Entries are checked and removed through hasCache
     * and removeCache, typically keyed by cacheKey.
     */
    protected static final Map<String, Object> DIALOG_DATA_CACHE = new HashMap<>();

    protected CommandExecutableService(
        CommandStack commandStack, 
        EntityManager entityManager
    ) {
        this.commandStack = commandStack;
        this.entityManager = entityManager;
    }

    /**
     * Runs init, execute and processChanges in that order on the given command. It does not go
     * through commandStack.
     */
    public void executeAndSavePendingCommand(CompoundCommand command) {
        command.init();
        command.execute();
        command.processChanges();
    }

    /**
     * Uses the runtime class, so each subclass gets its own pending-command slot per scenario. For
     * example, scenario 42 and class com.x.Foo give "42_com.x.Foo".
     */
    public String getId(long scenarioId) {
        return String.format("%d_%s", scenarioId, this.getClass().getName());
    }

    @Nullable
    public abstract ApiClassMetadata openDialog(long scenarioId, String tablePropertyId, ApiIndexSelectionRequest pending, Function<String, String> propertyMapper, EditorEnum editor, Locale locale, String requestedUsername);

    public abstract ApiTableData tableData(String propertyId, ApiTablePropertiesRequest props, int start, int count, DialogData dialogData, Locale locale, String requestedUsername);

    public abstract ApiClassData data(DialogData dialogData, Locale locale, String requestedUsername, String username);

    public abstract ApiTableMetadata tableMetaInformation(String requestedPropertyId, DialogData dialogData, Locale locale);

    public abstract int updateTableAdd(String propertyId, String type, DialogData dialogData, Locale locale, String username);

    public abstract void updateTableRemove(String propertyId, String type, ApiIndexSelectionRequest pending, DialogData dialogData, Locale locale, String username);

    public abstract void updateTableSet(String propertyId, String editorId, ApiIndexSelectionValueRequest value, DialogData dialogData, Locale locale, String username);

    public abstract ApiOptionList tableOptions(String propertyId, ApiIndexSelectionRequest index, DialogData dialogData, Locale locale, String username, int start, int count);

    public abstract ApiEditorValue getValueAndEditor(String propertyId, ApiIndexSelectionRequest selection, DialogData dialogData, Locale locale, String username);

    public abstract void updateParameter(String propertyId, String name, Object value, DialogData dialogData, Locale locale, String username);

    /**
     * Applies this service's pending command for the scenario and merges every object it reports
     * back into the persistence context. If nothing is pending, it does nothing.
     */
    @Transactional
    public void applyChanges(DialogData dialogData, Locale locale, String username) {
        long scenarioId = dialogData.getScenarioId();

        ICommand command = commandStack.applyPendingCommand(getId(scenarioId), username);
        if (null != command) {
            command.getToUnmerge().forEach(entityManager::merge);
        }
    }

    /**
     * Drops the pending command for the scenario. If one existed and reported objects, only the
     * first of them is merged.
     */
    @Transactional
    public void discardChanges(DialogData dialogData, String username) {
        long scenarioId = dialogData.getScenarioId();

        ICommand command = commandStack.discardPendingCommand(getId(scenarioId), username);
        if (null == command) {
            return;
        }

        List<IModelObject> toUnmerge = command.getToUnmerge();

        if (!CollectionUtils.isEmpty(toUnmerge)) {
            IModelObject iModelObject = toUnmerge.get(0);
            entityManager.merge(iModelObject);
        }
    }

    /**
     * Counts the editor type of each selected column and requires exactly one distinct editor. Two
     * columns with the same editor return it; mixed editors, or an empty selection that gives no
     * editors at all, raise a conflict.
     */
    protected EditorEnum getSingleEditor(ApiIndexSelectionRequest selection, List<ApiIndexColumnSelection> selectionRanges, PersistableTableData<?> data) {
        Map<EditorEnum, Long> editors = selectionRanges.stream()
            .map(r -> data.getPropertyMetadata(r.columnId).getEditor())
            .collect(Collectors.groupingBy(e -> e, Collectors.counting()));

        ManagerException.throwConflictIf(editors.size() != 1, "Common editor", selection);
        return editors.keySet().iterator().next();
    }

    /**
     * The default throws, so only subclasses that override it support option lists.
     */
    public ApiOptionList options(DialogData dialogData, Locale locale, String propertyId, String type, int start, int count) {
        throw new UnsupportedOperationException("Unimplemented method for service");
    }

    /**
     * The default key is the username alone, giving one cache entry per user. Subclasses can widen
     * it.
     */
    protected String cacheKey(String username) {
        return username;
    }

    /**
     * Cached dialog state: table data fixed at construction, a settable table property id, and
     * free-form named parameters.
     */
    @Setter @Getter
    public static class DialogDataCacheDto {
        private String tablePropertyId;
        private final ApiTableData apiTableData;
        private final Map<String, Object> parameters = new HashMap<>();

        public DialogDataCacheDto(ApiTableData apiTableData) {
            this.apiTableData = apiTableData;
        }

        public void addParameter(String name, Object value) {
            parameters.put(name, value);
        }

        public Object getParameter(String name) {
            // A missing name returns null.
            return parameters.getOrDefault(name, null);
        }

        /**
         * Returns the table's entities as an unmodifiable list built by Stream.toList.
         */
        public List<ApiClassData> getCachedEntities() {
            return apiTableData.entityList.stream().toList();
        }
    }

    protected static boolean hasCache(String key) {
        return DIALOG_DATA_CACHE.containsKey(key);
    }

    protected static void removeCache(String cacheKey) {
        DIALOG_DATA_CACHE.remove(cacheKey);
    }

    /**
     * Cached row that tracks its entity id and which properties were edited. A null entityId marks
     * the row as new from construction on.
     */
    public static class ApiClassDataForCache extends ApiClassData {
        public Long entityId;
        public Set<String> editableProperties = new HashSet<>();
        public boolean isNew = false;
        public boolean isRemoved = false;

        public ApiClassDataForCache(ApiClassData data, Long entityId) {
            super(data.id, data.name, data.propertiesList, data.excluded);
            this.entityId = entityId;

            if (entityId == null)
                isNew = true;
        }

        /**
         * True once any property name has been added to editableProperties.
         */
        public boolean isEdited() {
            return !editableProperties.isEmpty();
        }
    }
}
