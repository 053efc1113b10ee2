/*
 * Exposes per-user undo, redo and flush of the command stack as responses holding the undoable and
 * redoable counts and the changes just applied. Undo, redo and flush each copy the stack's result
 * into a new response and then push its changes to the user through the notification service. The
 * count and command-info queries only read the stack and send nothing.
 */
package com.garlania.service.services;

import com.garlania.service.business.UndoRedoResultDTO;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.services.notifications.NotificationService;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UndoRedoService {

    private final CommandStack commandStack;
    private final NotificationService notificationService;

    @Autowired
    public UndoRedoService(CommandStack commandStack, NotificationService notificationService) {
        this.commandStack = commandStack;
        this.notificationService = notificationService;
    }

    /**
     * The stack is keyed by requestedUsername; notification happens before returning, so an
     * exception from sending propagates out of this call after the undo has already run on the
     * stack.
     */
    public UndoRedoResponse executeUndo(String requestUUID, String requestedUsername) {
        UndoRedoResultDTO undoResults = commandStack.undo(requestedUsername);
        UndoRedoResponse undoRedoResponse = new UndoRedoResponse();
        undoRedoResponse.setCurrentChanges(undoResults.getCurrentChanges());
        undoRedoResponse.setUndoableCounts(undoResults.getUndoableCounts());
        undoRedoResponse.setRedoableCounts(undoResults.getRedoableCounts());
        createAndSendNotificationMessage(undoRedoResponse, requestedUsername);
        return undoRedoResponse;
    }

    public UndoRedoResponse executeRedo(String requestUUID, String requestedUsername) {
        UndoRedoResultDTO redoResults = commandStack.redo(requestedUsername);
        UndoRedoResponse undoRedoResponse = new UndoRedoResponse();
        undoRedoResponse.setCurrentChanges(redoResults.getCurrentChanges());
        undoRedoResponse.setUndoableCounts(redoResults.getUndoableCounts());
        undoRedoResponse.setRedoableCounts(redoResults.getRedoableCounts());
        createAndSendNotificationMessage(undoRedoResponse, requestedUsername);
        return undoRedoResponse;
    }

    /**
     * Flush reports through the same path as undo and redo, so clients receive its counts and any
     * changes it returns.
     */
    public UndoRedoResponse flushCommandStack(String requestedUsername) {
        UndoRedoResultDTO undoResults = commandStack.flush(requestedUsername);
        UndoRedoResponse undoRedoResponse = new UndoRedoResponse();
        undoRedoResponse.setCurrentChanges(undoResults.getCurrentChanges());
        undoRedoResponse.setUndoableCounts(undoResults.getUndoableCounts());
        undoRedoResponse.setRedoableCounts(undoResults.getRedoableCounts());
        createAndSendNotificationMessage(undoRedoResponse, requestedUsername);
        return undoRedoResponse;
    }

    /**
     * Counts only: currentChanges keeps the empty list from the response's field initializer, and
     * no notification is sent.
     */
    public UndoRedoResponse getAvailableUndoRedoCounts(String requestedUsername) {
        UndoRedoResultDTO undoResults = commandStack.counts(requestedUsername);
        UndoRedoResponse undoRedoResponse = new UndoRedoResponse();
        undoRedoResponse.setUndoableCounts(undoResults.getUndoableCounts());
        undoRedoResponse.setRedoableCounts(undoResults.getRedoableCounts());
        return undoRedoResponse;
    }

    /**
     * The list comes straight from the stack for requestedUsername, with no wrapping and no
     * notification.
     */
    public List<ChangeModel> getAvailableUndoCommandsInfo(String requestedUsername) {
        return commandStack.getAllUndoEnableCommandsInfo(requestedUsername);
    }

    public List<ChangeModel> getAvailableRedoCommandsInfo(String requestedUsername) {
        return commandStack.getAllRedoEnableCommandsInfo(requestedUsername);
    }

    private int getAvailableUndoCounts(String requestedUsername) {
        return commandStack.getUndoStackSize(requestedUsername);
    }

    private int getAvailableRedoCounts(String requestedUsername) {
        return commandStack.getRedoStackSize(requestedUsername);
    }

    /**
     * Only the change list and the username reach the notification; the counts in the response are
     * not sent.
     */
    private void createAndSendNotificationMessage(UndoRedoResponse undoRedoResponse, String username) {
        notificationService.sendUndoRedoNotificationMessage(undoRedoResponse.getCurrentChanges(), username);
    }
}
