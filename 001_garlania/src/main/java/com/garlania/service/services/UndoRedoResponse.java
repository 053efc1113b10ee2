/*
 * Response body for undo, redo, flush and count requests: the user's undoable and redoable counts
 * plus the changes produced, which start as an empty list.
 */
package com.garlania.service.services;

import com.garlania.service.business.command.ChangeModel;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class UndoRedoResponse {

    private int undoableCounts;

    private int redoableCounts;

    private List<ChangeModel> currentChanges = new ArrayList<>();
}
