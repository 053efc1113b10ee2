/*
 * Routes each user's undo, redo and pending-command requests to a command stack that belongs to
 * one project and one current user. Each public method looks up the user's project through the
 * repository. It builds a StackKey from the project id and the project's current user id. It then
 * lazily creates a prototype CommandStackImpl for that key and delegates to it. Stacks stay in a
 * concurrent map until clear removes them. Most methods report a missing project as not found.
 * clear and flush skip the work instead, and flush returns null.
 */
package com.garlania.service.business.command;

import com.garlania.data.Project;
import com.garlania.service.business.UndoRedoResultDTO;
import com.garlania.service.business.notification.CommandStackChangeEventPublisher;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ProjectRepository;

import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class CommandStack {

    private final ProjectRepository projectRepository;
    private final ApplicationContext context;
    private final CommandStackChangeEventPublisher commandStackChangeEventPublisher;
    /**
     * Keys compare by project id and user id, so every username that resolves to the same pair
     * shares one stack instance.
     */
    private final Map<StackKey, CommandStackImpl> commandStacks = new ConcurrentHashMap<>();

    @NotNull
    private CommandStackImpl getCommandStack(@NotNull String username) {
        return getCommandStack(getCommandStackKey(username), username);
    }

    @NotNull
    private CommandStackImpl getCommandStack(@NotNull StackKey stackKey, String username) {
        // computeIfAbsent creates at most one stack per key. Because CommandStackImpl is
        // prototype-scoped, getBean returns a new instance each time, and the username that first
        // creates it becomes its owner for all later events.
        return commandStacks.computeIfAbsent(stackKey, k -> context.getBean(CommandStackImpl.class).initOwnerName(username));
    }

    @NotNull
    private StackKey getCommandStackKey(@NotNull String username) {
        // Passing true makes a missing project go through ManagerException.throwNotFoundIf before
        // the Optional is unwrapped.
        return getCommandStackKeyOptional(username, true)
                .orElseThrow();
    }

    private Optional<StackKey> getCommandStackKeyOptional(@NotNull String username, boolean throwOnProjectAbsence) {
        Optional<Project> projectOptional = projectRepository.findByUsername(username);
        ManagerException.throwNotFoundIf(throwOnProjectAbsence && projectOptional.isEmpty(), "Project by username", username);
        return projectOptional
                .map(p -> StackKey.builder().userId(p.getCurrentUserId()).projectId(p.getId()).build());
    }

    public void addPendingCommand(Object id, ICommand command, String username) {
        getCommandStack(username).addPendingCommand(id, command);
    }


    public void execute(ICommand command, String username) {
        getCommandStack(username).execute(command);
    }

    /**
     * The supplier runs only after the stack lookup succeeds, so an unknown username fails before
     * any command is built. The command is returned even when the stack's validation rejected it
     * without running it.
     */
    public ICommand execute(@NotNull Supplier<ICommand> commandSupplier, String username) {
        CommandStackImpl commandStack = getCommandStack(username);
        ICommand command = commandSupplier.get();
        commandStack.execute(command);
        return command;
    }

    public void clear(String username) {
        clear(username, true);
    }
    public void clear(String username, boolean notifyListeners) {
        // Removes the whole stack instance, pending commands included, and does not call its
        // clear. The next call for this user creates a fresh, empty stack.
        getCommandStackKeyOptional(username, false)
                .ifPresent(commandStacks::remove);
        if (notifyListeners) {
            commandStackChangeEventPublisher.publishEvent(username);
        }
    }

    public UndoRedoResultDTO flush(String username) {
        // If no stack exists yet for a known project, one is created just to be flushed, so the
        // caller still gets zero counts.
        return getCommandStackKeyOptional(username, false)
                .map(stackKey -> getCommandStack(stackKey, username).flush())
                .orElse(null);
    }

    public UndoRedoResultDTO counts(String username) {
        return getCommandStack(username).counts();
    }

    public UndoRedoResultDTO undo(String username) {
        return getCommandStack(username).undo();
    }

    public UndoRedoResultDTO redo(String username) {
        return getCommandStack(username).redo();
    }

    public ICommand applyPendingCommand(String id, String username) {
        // Always passes true, so the applied command's changes are published immediately.
        return getCommandStack(username).applyPendingCommand(id, true);
    }

    public int getUndoStackSize(String username) {
        return getCommandStack(username).getUndoStackSize();
    }

    public int getRedoStackSize(String username) {
        return getCommandStack(username).getRedoStackSize();
    }

    public ICommand undoPendingCommand(String id, String username) {
        return getCommandStack(username).undoPendingCommand(id);
    }

    public ICommand discardPendingCommand(String id, String username) {
        return getCommandStack(username).discardPendingCommand(id);
    }

    public List<ChangeModel> getAllUndoEnableCommandsInfo(String username) {
        return getCommandStack(username).getAllUndoEnableCommandsInfo();
    }

    public List<ChangeModel> getAllRedoEnableCommandsInfo(String username) {
        return getCommandStack(username).getAllRedoEnableCommandsInfo();
    }


    /**
     * Lombok generates value-based equals and hashCode, which the concurrent map needs to find the
     * same stack again.
     */
    @Builder
    @EqualsAndHashCode
    private static class StackKey {
        private long projectId;
        private long userId;
    }
}
