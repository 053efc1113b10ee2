/*
 * Keeps one user's edit history as two deques of ICommand: undoable and redoable, with the top at
 * the tail. It also keeps a map of pending CompoundCommands gathered under caller ids. execute
 * validates and runs a command, clears the redo deque, trims the undo deque to the limit and
 * pushes the command. undo and redo move the top command across only after it succeeds. Pending
 * compounds are later pushed as already applied, or pushed and then undone or discarded.
 * processChanges turns a command's change models into scenario, run-configuration, cache and
 * change-model events. A reentrant lock lets locked helpers run inside locked methods.
 */
package com.garlania.service.business.command;

import com.garlania.service.business.Constants;
import com.garlania.service.business.UndoRedoResultDTO;
import com.garlania.service.business.legacy.eclipse.IStatus;
import com.garlania.service.business.notification.CacheInvalidateEventPublisher;
import com.garlania.service.business.notification.CommandStackChangeEventPublisher;
import com.garlania.service.business.notification.ScenarioUpdateEventPublisher;
import com.garlania.service.business.util.TransactionUtil;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class CommandStackImpl {

    private static final Logger LOGGER = LoggerFactory.getLogger(CommandStack.class);
    private final ReentrantLock locker;
    /**
     * Each caller-supplied id collects commands into one CompoundCommand until applyPendingCommand
     * removes it. Lookup relies on equals of the id, so a String id passed later must equal the
     * key used when adding.
     */
    private final Map<Object, CompoundCommand> pendingCommands = new HashMap<>();
    private final ScenarioUpdateEventPublisher scenarioUpdateEventPublisher;
    private final CommandStackChangeEventPublisher commandStackChangeEventPublisher;
    private final CacheInvalidateEventPublisher cacheInvalidateEventPublisher;
    /**
     * Holds Commands which the user has undone, but still could be redone.
     * This is used in conjunction with the <b>undoable</b> stack. Commands move
     * between these two stacks based upon whether they are undone/redone
     */
    private final Deque<ICommand> redoable = new ArrayDeque<>();

    /**
     * Holds Commands which the user could undo at this point in time.
     * This is used in conjunction with the <b>redoable</b> stack. Commands move
     * between these two stacks based upon whether they are undo/redo
     */
    private final Deque<ICommand> undoable = new ArrayDeque<>();
    /**
     * Maximum number of Commands saved on the undo stack.
     * For example: <br>
     * If the user uses this list of Commands to update his/her model: A, B, C,
     * D, E, F, G and the undo limit is 5 then the undo stack will hold: C-G
     */
    private int undoLimit = 20;
    /**
     * The index of the save location on the undo stack, or -1 when it is no
     * longer reachable.
     */
    private int saveLocation = 0;

    /**
     * Username passed to every published event. It is null until initOwnerName is called.
     */
    private String stackOwner;


    /**
     * Prototype bean built by Spring for each new stack, and the owner name is set afterwards by
     * CommandStack.
     */
    @Autowired
    public CommandStackImpl(ScenarioUpdateEventPublisher scenarioUpdateEventPublisher, CommandStackChangeEventPublisher commandStackChangeEventPublisher, CacheInvalidateEventPublisher cacheInvalidateEventPublisher) {
        this.locker = new ReentrantLock();
        this.scenarioUpdateEventPublisher = scenarioUpdateEventPublisher;
        this.commandStackChangeEventPublisher = commandStackChangeEventPublisher;
        this.cacheInvalidateEventPublisher = cacheInvalidateEventPublisher;
    }

    private boolean canRedo() {
        return !redoable.isEmpty();
    }

    private boolean canUndo() {
        return !undoable.isEmpty();
    }

    /**
     * Callers pass the top of the redo deque. Both conditions are needed: a non-empty deque and an
     * OK REDO validation from the command itself.
     */
    private boolean canRedo(final ICommand command) {
        locker.lock();
        try {
            return canRedo() && command.validate(CommandOperation.REDO).isOK();
        } finally {
            locker.unlock();
        }
    }

    private boolean canUndo(final ICommand command) {
        locker.lock();
        try {
            return canUndo() && command.validate(CommandOperation.UNDO).isOK();
        } finally {
            locker.unlock();
        }
    }

    /**
     * Commands are only stored here, not validated or executed. Their order is kept, so undoing
     * the compound later runs them in reverse.
     */
    void addPendingCommand(Object id, ICommand command) {
        CompoundCommand compoundCommand = pendingCommands.get(id);
        if (compoundCommand == null) {
            compoundCommand = new CompoundCommand();
            pendingCommands.put(id, compoundCommand);
        }
        compoundCommand.addCommand(command);
    }

    void execute(final ICommand command) {
        locker.lock();
        try {
            // A null command, or one that fails EXECUTE validation, returns silently. The stacks,
            // save location and events are left unchanged.
            if (command == null) {
                return;
            }
            IStatus validationStatus = command.validate(CommandOperation.EXECUTE);
            if (!validationStatus.isOK()) {
                return;
            }
            // init and execute run before any stack change. If either throws, the deques are
            // unchanged and the finally block still releases the lock.
            command.init();
            command.execute();
            // once a command is executed the redo stack must be flushed
            flushRedo();

            // Trimming happens before the push, so the undo deque holds at most undoLimit entries
            // afterwards. For example, with limit 20 and 20 entries, one entry is dropped, and the
            // push brings it back to 20.
            processSaveLocation();
            // saveLocation is reset
            if (saveLocation > undoable.size()) {
                // If the save point lay beyond the current top, for example saveLocation 5 after
                // undoing down to 3 entries, that state is no longer reachable after a new
                // command, so it is marked -1.
                saveLocation = -1;
            }
            undoable.add(command);
            // Change events and the stack-change event are both handed to
            // TransactionUtil.performAfterTransaction. They therefore go out together, after the
            // command has been pushed.
            TransactionUtil.performAfterTransaction(() -> {
                processChanges(command, CommandOperation.EXECUTE);
                notifyStackChanges(stackOwner);
            });
        } finally {
            locker.unlock();
        }
    }

    /**
     * Nothing in this class assigns undoLimit, so it stays 20. A value of 0 or less would turn off
     * trimming in processSaveLocation.
     */
    int getUndoLimit() {
        return undoLimit;
    }

    /**
     * Empties both deques, resets the save point through flush, and drops every pending compound.
     * CommandStack.clear removes the whole instance instead of calling this.
     */
    void clear() {
        flush();
        pendingCommands.clear();
    }

    UndoRedoResultDTO flush() {
        locker.lock();
        try {
            UndoRedoResultDTO resultDto = new UndoRedoResultDTO();
            // Any exception from flushing is only logged at debug level, so counts are still
            // returned and listeners are still notified.
            try {
                flushRedo();
                flushUndo();
                // An empty history is treated as the saved state.
                saveLocation = 0;
            } catch (Exception e) {
                LOGGER.debug("Exception", e);
            }
            resultDto.setUndoableCounts(getUndoStackSize());
            resultDto.setRedoableCounts(getRedoStackSize());

            // Unlike execute, this publishes immediately while the lock is held, not after the
            // transaction.
            notifyStackChanges(stackOwner);
            return resultDto;
        } finally {
            locker.unlock();
        }
    }

    /**
     * Both sizes are read under one lock hold, so they describe the same moment.
     */
    UndoRedoResultDTO counts() {
        locker.lock();
        try {
            UndoRedoResultDTO resultDto = new UndoRedoResultDTO();
            resultDto.setUndoableCounts(getUndoStackSize());
            resultDto.setRedoableCounts(getRedoStackSize());
            return resultDto;
        } finally {
            locker.unlock();
        }
    }

    private void flushRedo() {
        LOGGER.debug("{} entries flushed", redoable.size());
        redoable.clear();
    }

    private void flushUndo() {
        LOGGER.debug("{} entries flushed", undoable.size());
        undoable.clear();
    }

    private ICommand getRedoCommand() {
        locker.lock();
        try {
            // The top is the last element, because pushes use add on the tail and pops use
            // removeLast.
            return redoable.isEmpty() ? null : redoable.getLast();
        } finally {
            locker.unlock();
        }
    }

    private ICommand getUndoCommand() {
        locker.lock();
        try {
            return undoable.isEmpty() ? null : undoable.getLast();
        } finally {
            locker.unlock();
        }
    }

    @Transactional
    public UndoRedoResultDTO undo() {
        locker.lock();
        try {
            UndoRedoResultDTO resultDto = new UndoRedoResultDTO();
            final ICommand command = getUndoCommand();
            if (command != null && canUndo(command)) {
                try {
                    // Change models are collected with the UNDO operation before command.undo()
                    // runs.
                    resultDto.setCurrentChanges(getCommandChangeModelsFrom(command, CommandOperation.UNDO));
                    // The command is popped only after undo succeeds. If undo throws, it stays on
                    // the undo stack and the exception is rethrown so the transaction rolls back.
                    command.undo();
                    undoable.removeLast();
                    TransactionUtil.performAfterTransaction(() -> processChanges(command, CommandOperation.UNDO));
                    // The undone command becomes the top of the redo deque, so successive redos
                    // replay undos in reverse order of undoing. Unlike execute, undo publishes no
                    // stack-change event.
                    redoable.add(command);
                } catch (Exception e) {
                    LOGGER.debug("Exception", e);
                    // Wrapping in the unchecked IllegalStateException lets the failure leave this
                    // @Transactional method.
                    throw new IllegalStateException(e);
                }

            }
            // Counts are returned even when nothing was undone, for example when the undo deque is
            // empty or the top fails validation. In that case currentChanges is left unset.
            resultDto.setUndoableCounts(getUndoStackSize());
            resultDto.setRedoableCounts(getRedoStackSize());
            return resultDto;
        } finally {
            locker.unlock();
        }
    }

    @Transactional
    public UndoRedoResultDTO redo() {
        locker.lock();
        try {
            UndoRedoResultDTO resultDto = new UndoRedoResultDTO();
            final ICommand command = getRedoCommand();
            // Mirrors undo. The top of the redo deque is validated for REDO, replayed, then moved
            // back onto the undo deque without trimming or clearing the redo deque.
            if (command != null && canRedo(command)) {
                try {
                    resultDto.setCurrentChanges(getCommandChangeModelsFrom(command, CommandOperation.REDO));
                    command.redo();
                    redoable.removeLast();
                    TransactionUtil.performAfterTransaction(() -> processChanges(command, CommandOperation.REDO));
                    undoable.add(command);
                } catch (Exception e) {
                    LOGGER.debug("Exception", e);
                    throw new IllegalStateException(e);
                }
            }
            resultDto.setUndoableCounts(getUndoStackSize());
            resultDto.setRedoableCounts(getRedoStackSize());
            return resultDto;
        } finally {
            locker.unlock();
        }
    }

    @Transactional
    public void discard() {
        locker.lock();
        try {
            // The command is popped before undo runs. It is not pushed onto the redo deque, and no
            // events are published. If undo throws, the exception is only logged and the command
            // is already gone.
            final ICommand command = getUndoCommand();
            if (command != null && canUndo(command)) {
                try {
                    undoable.removeLast();
                    command.undo();
                    // for discard, we don't publish the event.
                } catch (Exception e) {
                    LOGGER.debug("Exception", e);
                }
            }
        } finally {
            locker.unlock();
        }
    }


    ICommand applyPendingCommand(String id, boolean processChanges) {
        locker.lock();
        try {
            // Removing the entry consumes the pending id, so a second call with the same id
            // returns null.
            ICommand command = pendingCommands.remove(id);
            if (command == null) {
                return null;
            }

            // The compound is pushed without calling init, validate or execute on it. The rest
            // mirrors execute: the redo deque is cleared, the undo deque trimmed, and the save
            // point invalidated if it was beyond the top.
            flushRedo();
            processSaveLocation();
            if (saveLocation > undoable.size()) {
                saveLocation = -1;
            }
            if (processChanges) {
                // Unlike execute, change events run directly instead of after the transaction.
                processChanges(command, CommandOperation.EXECUTE);
            }
            undoable.add(command);

            // The stack-change event is published immediately, under the lock.
            notifyStackChanges(stackOwner);
            return command;
        } finally {
            locker.unlock();
        }
    }


    /**
     * The lock is reentrant, so undo, redo, flush and counts can call this while already holding
     * it.
     */
    int getUndoStackSize() {
        locker.lock();
        try {
            if (!canUndo()) {
                return 0;
            } else {
                return undoable.size();
            }
        } finally {
            locker.unlock();
        }
    }

    int getRedoStackSize() {
        locker.lock();
        try {
            if (!canRedo()) {
                return 0;
            } else {
                return redoable.size();
            }
        } finally {
            locker.unlock();
        }
    }


    ICommand undoPendingCommand(String id) {
        // applyPendingCommand leaves the compound on top of the undo deque, so the following
        // undo() targets it. If its UNDO validation fails, it stays applied on the undo deque and
        // is still returned.
        ICommand command = applyPendingCommand(id, true);
        if (command == null) {
            return null;
        }
        undo();
        return command;
    }


    ICommand discardPendingCommand(String id) {
        // The changes are not published, and discard then pops and undoes the compound without
        // events. The undo deque ends as before, apart from any trimming, but the redo deque has
        // been cleared.
        ICommand command = applyPendingCommand(id, false);
        if (command == null) {
            return null;
        }
        discard();
        return command;
    }



    List<ChangeModel> getAllUndoEnableCommandsInfo() {
        locker.lock();
        try {
            // Only the top command's change models are returned, because one undo step applies
            // only that command.
            return getUndoRedoEnableCommandInfo(undoable, CommandOperation.UNDO);
        } finally {
            locker.unlock();
        }
    }

    List<ChangeModel> getAllRedoEnableCommandsInfo() {
        locker.lock();
        try {
            return getUndoRedoEnableCommandInfo(redoable, CommandOperation.REDO);
        } finally {
            locker.unlock();
        }
    }

    /**
     * Flattens nested CompoundCommands depth-first in list order and drops any command that is
     * neither kind. For example, Compound[A, Compound[B, C], X] with X a plain ICommand yields [A,
     * B, C].
     */
    private List<? extends AbstractCommand> extractAbstractCommands(ICommand startCommand) {
        List<AbstractCommand> commands = new ArrayList<>();
        if (startCommand instanceof CompoundCommand) {
            ((CompoundCommand) startCommand).getCommands().forEach(c -> commands.addAll(extractAbstractCommands(c)));
        } else if (startCommand instanceof AbstractCommand) {
            commands.add((AbstractCommand) startCommand);
        }
        return commands;
    }

    @NotNull
    private List<ChangeModel> getUndoRedoEnableCommandInfo(
            Deque<ICommand> commandStack, CommandOperation commandOperation) {
        // only one command could be applied to the model in each operation (UNDO, REDO)
        if (!commandStack.isEmpty()) {
            ICommand command = commandStack.getLast();
            return getCommandChangeModelsFrom(command, commandOperation);

        } else {
            return Collections.emptyList();
        }
    }

    @NotNull
    private List<ChangeModel> getCommandChangeModelsFrom(ICommand command, CommandOperation commandOperation) {
        List<ChangeModel> changeModels = new ArrayList<>();
        List<? extends AbstractCommand> commands = extractAbstractCommands(command);
        for (AbstractCommand cmd : commands) {
            changeModels.addAll(cmd.getChangeModel(commandOperation));
        }
        return changeModels;
    }

    /**
     *
     * Trim of the stacks based on configuration. The stacks will be trimmed from
     * the bottom of stacks based on undo limit.
     */
    private void processSaveLocation() {
        // The >= test leaves room for exactly one push after the loop. Each removal from the
        // bottom shifts every index down by one.
        if (getUndoLimit() > 0) {
            // the trim code is to remove the bottom elements. if too many
            // commands built up in the list, the bottom elements removed from
            // the broad bottom to fine bottom
            while (undoable.size() >= getUndoLimit()) {
                // remove the bottom element of the list
                undoable.removeFirst();

                // saveLocation is the index of undo stack,
                // so also need to decrease the pointer as not saved
                if (saveLocation > -1) {
                    // For example, saveLocation 0 drops to -1 when the bottom entry is trimmed.
                    // From then on the saved state counts as unreachable and is not decremented
                    // further.
                    saveLocation--;
                }
            }
        }
    }

    /**
     * This is the single place where a command's change models become outgoing events for the
     * operation just performed.
     */
    private void processChanges(final ICommand command, final CommandOperation commandOperation) {
        List<ChangeModel> changeModels = getCommandChangeModelsFrom(command, commandOperation);
        //changed model objects...
        resetValidationStatuses(changeModels);
        changeModels.stream()
                .map(ChangeModel::getScenarioId)
                .filter(Objects::nonNull)
                .distinct()
                .forEach(scenarioId -> {
                    // Cache invalidation comes before the CURRENT_SELECTION check, so it is still
                    // published for that id.
                    if (command.needClearMapConnectionsCache()) {
                        cacheInvalidateEventPublisher.publishEvent(scenarioId);
                    }
                    if (command.needNotifyScenarioChanged()) {
                        if (scenarioId.equals(Constants.CURRENT_SELECTION)) {
                            // For CURRENT_SELECTION this return skips the rest of this id's
                            // handling.
                            return;
                        }
                        scenarioUpdateEventPublisher.publishScenarioNotificationEvent(scenarioId, stackOwner);
                    }
                });
        // Sent after the per-scenario events, and only when at least one change model exists.
        if (command.needToSendChangeModelOnceWhileExecution() && !changeModels.isEmpty()) {
            // Sends the full change list once per operation.
            scenarioUpdateEventPublisher.publishChangeModels(changeModels, stackOwner);
        }
    }

    /**
     * Change models of type "experiment-settings" are routed by run-configuration id. All other
     * types are routed by scenario id. Both paths drop null ids and CURRENT_SELECTION and publish
     * once per distinct id.
     */
    private void resetValidationStatuses(List<ChangeModel> changes) {
        // reset validation statuses
        changes.stream()
                .filter(changeModel -> !changeModel.getType().equals("experiment-settings"))
                .map(ChangeModel::getScenarioId)
                .filter(Objects::nonNull)
                .filter(o -> !o.equals(Constants.CURRENT_SELECTION))
                .distinct()
                .forEach(id -> scenarioUpdateEventPublisher.publishEvent(id, stackOwner));
        changes.stream()
                .filter(changeModel -> changeModel.getType().equals("experiment-settings"))
                .map(ChangeModel::getRcId)
                .filter(Objects::nonNull)
                .filter(o -> !o.equals(Constants.CURRENT_SELECTION))
                .distinct()
                .forEach(id -> scenarioUpdateEventPublisher.publishRCNotificationEvent(id, stackOwner));

    }

    private void notifyStackChanges(String username) {
        commandStackChangeEventPublisher.publishEvent(username);
    }


    /**
     * Returns this so CommandStack can set the owner inside computeIfAbsent. It must run before
     * any event needs a username.
     */
    public CommandStackImpl initOwnerName(String username) {
        stackOwner = username;
        return this;
    }
}
