/*
 * Bundles several ICommands into one so a stack can treat them as a single step. init, execute,
 * redo and processChanges go to the children in list order, while undo walks them backwards.
 * validate returns a non-OK status from one child if any has one, otherwise OK. Each need flag,
 * and isMapAffected, is true when any child's is. The persist, remove, merge and unmerge lists are
 * concatenated from the children on first request and then cached. Children added after that point
 * are missing from them.
 */
package com.garlania.service.business.command;

import com.garlania.data.IModelObject;
import com.garlania.data.resource.Messages;
import com.garlania.service.business.legacy.eclipse.IStatus;
import com.garlania.service.business.legacy.eclipse.Status;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of a composite of {@link ICommand}. When the compound receives
 * an {@link #execute()} call, {@link #execute()} is called on it's constituent
 * {@link ICommand}.
 * <p>
 * In addition, the <code>validate</code> method checks the
 * responses of it's constituent {@link ICommand} and returns the appropriate
 * response.
 * <p>
 *
 */
public class CompoundCommand implements ICommand {

    /**
     * null until getToPersist first builds it, then reused on every later call. The same holds for
     * the three lists below.
     */
    protected List<IModelObject> toPersist;

    protected List<IModelObject> toRemove;

    protected List<IModelObject> toMerge;

    protected List<IModelObject> unmergeable;

    /**
     * List of {@link ICommand}s under control of {@link CompoundCommand}
     */
    private final List<ICommand> commands = new ArrayList<>();
    /**
     * Set to "" by the no-argument and named constructors, but left null by the two list-only
     * constructors.
     */
    private String commandName;
    private String commandUUID;

    public CompoundCommand() {
        this("");
    }

    public CompoundCommand(final String name) {
        this.commandName = name;
    }

    public CompoundCommand(final String name, final List<? extends ICommand> commandsList) {
        this(name);
        commands.addAll(commandsList);
    }

    public CompoundCommand(final String name, final ICommand... createCommand) {
        this(name);
        Collections.addAll(commands, createCommand);
    }

    public CompoundCommand(final List<? extends ICommand> commandsList) {
        commands.addAll(commandsList);
    }

    public CompoundCommand(final ICommand... createCommand) {
        Collections.addAll(commands, createCommand);
    }

    @Override
    public void init() {
        commands.forEach(ICommand::init);
    }

    @Override
    public void execute() {
        commands.forEach(ICommand::execute);
    }

    @Override
    public void redo() {
        commands.forEach(ICommand::redo);
    }

    @Override
    public void undo() {
        // Reverse order undoes dependent edits first. For example, children [A, B, C] execute as
        // A, B, C and undo as C, B, A.
        for (int i = commands.size() - 1; i >= 0; i--) {
            commands.get(i).undo();
        }
    }

    public String getCommandName() {
        return commandName;
    }

    public String getCommandUUID() {
        // A null or empty UUID yields a fixed placeholder text instead of null.
        if (commandUUID == null || commandUUID.isEmpty()) {
            return "NOTE! check the method and data";
        }
        return commandUUID;
    }

    public void setCommandUUID(String commandUUID) {
        this.commandUUID = commandUUID;
    }

    @Override
    public IStatus validate(CommandOperation options) {
        // An empty compound validates as OK_STATUS, because the stream finds no failing child.
        return commands.stream()
                .map(command -> command.validate(options))
                .filter(s -> !s.isOK())
                .findAny()
                .orElse(Status.OK_STATUS);
    }

    /**
     * Get the constituent {@link ICommand}s.
     *
     */
    public Collection<ICommand> getCommands() {
        // A read-only view over the live list, so later additions show through it.
        return Collections.unmodifiableCollection(commands);
    }

    /**
     * Whether commands is empty or not.
     *
     */
    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /**
     * Add a command to the end of the list of commands
     *
     */
    public void addCommand(final ICommand command) {
        commands.add(command);
    }

    /**
     * Add commands to the list of commands at a specified location
     *
     */
    public void addCommands(final int index, final Collection<ICommand> commands) {
        // Follows List.addAll(int, Collection). An index outside 0 to size throws
        // IndexOutOfBoundsException.
        this.commands.addAll(index, commands);
    }

    /**
     * Adds all commands to the end of the list of commands.
     *
     */
    public void addCommands(final Collection<ICommand> commands) {
        this.commands.addAll(commands);
    }

    @Override
    public void processChanges() {
        commands.forEach(ICommand::processChanges);
    }

    @Override
    public List<IModelObject> getToPersist() {
        if (toPersist == null) {
            // Once cached, this list ignores commands added later through addCommand or
            // addCommands.
            toPersist = commands.stream().flatMap(c -> c.getToPersist().stream())
                    .collect(Collectors.toList());
        }
        return toPersist;
    }

    @Override
    public List<IModelObject> getToRemove() {
        if (toRemove == null) {
            toRemove = commands.stream().flatMap(c -> c.getToRemove().stream())
                    .collect(Collectors.toList());
        }
        return toRemove;
    }

    @Override
    public List<IModelObject> getToMerge() {
        if (toMerge == null) {
            toMerge = commands.stream().flatMap(c -> c.getToMerge().stream())
                    .collect(Collectors.toList());
        }
        return toMerge;
    }

    @Override
    public List<IModelObject> getToUnmerge() {
        if (unmergeable == null) {
            unmergeable = commands.stream().flatMap(c -> c.getToUnmerge().stream())
                    .collect(Collectors.toList());
        }
        return unmergeable;
    }

    @Override
    public boolean needClearMapConnectionsCache() {
        // An empty compound returns false here and in the other any-child checks below.
        return commands.stream().anyMatch(ICommand::needClearMapConnectionsCache);
    }

    @Override
    public boolean isMapAffected(final Object object) {
        return commands.stream().anyMatch(command -> command.isMapAffected(object));
    }

    @Override
    public boolean needNotifyScenarioChanged() {
        return commands.stream().anyMatch(ICommand::needNotifyScenarioChanged);
    }

    @Override
    public boolean needToSendChangeModelOnceWhileExecution() {
        return commands.stream().anyMatch(ICommand::needToSendChangeModelOnceWhileExecution);
    }

    @Override
    public String toString() {
        // The message template is filled with the list's own toString of the children.
        return String.format(Messages.CompoundCommand_toString, commands);
    }
}
