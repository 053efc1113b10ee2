/*
 * Mutable holder for one dialog's request on a table of a scenario. The table id, selection
 * request, table type, editor and dialog id are kept as given. The raw id list is turned into
 * compressed id ranges when the object is built, and callers read them through getSelections.
 */
package com.garlania.service.services.dialog;

import com.garlania.data.util.Pair;
import com.garlania.service.api.table.ApiIndexSelectionRequest;
import com.garlania.service.meta.table.EditorEnum;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class DialogData {
    private long scenarioId;
    private String tableId;
    private ApiIndexSelectionRequest apiIndexSelectionRequest;
    private TableType tableType;
    private EditorEnum editor;
    private DialogDataIdSelection optimizedIdSelections;
    private String dialogId;

    public DialogData(long scenarioId, 
                      String tableId, 
                      ApiIndexSelectionRequest apiIndexSelectionRequest, 
                      List<Long> idList, 
                      TableType tableType, 
                      EditorEnum editor, 
                      String dialogId) {
        this.scenarioId = scenarioId;
        this.tableId = tableId;
        this.apiIndexSelectionRequest = apiIndexSelectionRequest;
        this.tableType = tableType;
        this.editor = editor;
        // A null or empty idList yields no ranges, so containsCachedIdList then returns false.
        optimizedIdSelections = new DialogDataIdSelection(idList);
        this.dialogId = dialogId;
    }

    public boolean containsCachedIdList() {
        return optimizedIdSelections.containsCachedIdList();
    }

    public List<Pair<Long, Long>> getSelections() {
        return optimizedIdSelections.getIdSelections();
    }
}
