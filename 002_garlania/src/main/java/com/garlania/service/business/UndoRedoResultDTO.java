/*
 * A mutable holder for the result of an undo or redo step: the project id, the counts of steps
 * still undoable and redoable, and the list of current changes.
 */
package com.garlania.service.business;

import com.garlania.service.business.command.ChangeModel;

import java.util.ArrayList;
import java.util.List;

public class UndoRedoResultDTO {
    private Integer projectId;
    private int undoableCounts;
    private int redoableCounts;
    /**
     * Starts as an empty list, so the getter returns non-null unless a null list is set.
     */
    private List<ChangeModel> currentChanges = new ArrayList<>();

    public int getUndoableCounts() {
        return undoableCounts;
    }

    public void setUndoableCounts(int undoableCounts) {
        this.undoableCounts = undoableCounts;
    }

    public int getRedoableCounts() {
        return redoableCounts;
    }

    public void setRedoableCounts(int redoableCounts) {
        this.redoableCounts = redoableCounts;
    }

    public List<ChangeModel> getCurrentChanges() {
        return currentChanges;
    }

    public void setCurrentChanges(List<ChangeModel> currentChanges) {
        this.currentChanges = currentChanges;
    }

    public Integer getProjectId() {
        return projectId;
    }

    /**
     * Takes a primitive int, so the id is never null once set; before this call getProjectId
     * returns null.
     */
    public void setProjectId(int projectId) {
        this.projectId = projectId;
    }
}
