/*
 * Base class for managers that turn property edits and collection add, remove and replace
 * operations into commands. Undoable operations go through the injected CommandStack together with
 * the requesting username. Non-undoable ones are initialised and executed directly. Every executed
 * command is then logged with a flag telling whether it went onto the stack. Subclasses attach
 * follow-up work by overriding processSet, processAdd or processRemove. These hooks append
 * commands that get bundled with the primary command into a CompoundCommand. cloneSimpleValue
 * copies field values by runtime type, sharing some values and rebuilding others.
 */
package com.garlania.service.business;

import com.garlania.data.IModelObject;
import com.garlania.data.auth.User;
import com.garlania.data.basic.facility.Icon;
import com.garlania.data.custom_type.CustomType;
import com.garlania.data.custom_type_multi.IGenericMultiCustomizedObject;
import com.garlania.data.distribution.DistributionValueGenerator;
import com.garlania.data.initial_state.InitialState;
import com.garlania.data.property.PropertyUtil;
import com.garlania.data.simulation.event.DatePair;
import com.garlania.data.simulation.event.Occurrence;
import com.garlania.service.business.command.AddToCollectionCommand;
import com.garlania.service.business.command.CommandStack;
import com.garlania.service.business.command.CompoundCommand;
import com.garlania.service.business.command.CustomTypeChangeCommand;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.business.command.PropertyChangeCommand;
import com.garlania.service.business.command.RemoveFromCollectionCommand;

import jakarta.persistence.EntityManager;

import java.awt.Color;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractManager.class);

    @Autowired
    protected UserCommandsLogger userCommandsLogger;

    @Autowired
    protected CommandStack commandStack;

    /**
     * Every command created here receives this entity manager.
     */
    @Autowired
    protected EntityManager entityManager;

    public void execute(ICommand command, String requestedUsername) {
        // Logging runs only after the stack's execute returns, so an exception from execution
        // skips the log entry.
        commandStack.execute(command, requestedUsername);
        userCommandsLogger.logUserCommand(command, true);
    }

    public void execute(Supplier<ICommand> commandSupplier, String requestedUsername) {
        // The stack builds the command from the supplier, and the command it returns is the one
        // that gets logged.
        ICommand command = commandStack.execute(commandSupplier, requestedUsername);
        userCommandsLogger.logUserCommand(command, true);
    }

    /// to execute command without adding it to stack
    public void executeNotInStack(ICommand command) {
        // init must run before execute. The false flag records that the command bypassed the
        // stack.
        command.init();
        command.execute();
        userCommandsLogger.logUserCommand(command, false);
    }


    protected void fire(Object source, String propertyName, Object oldValue, Object newValue) {
        // Routes through the workspace singleton, so the event joins any pending compound event
        // held there.
        ALXWorkspace.getInstance().firePropertyChange(source, propertyName, oldValue, newValue);
    }

    public static <T> T getValue(Object element, String propertyName) {
        // The cast is unchecked, so a mismatched T surfaces as a ClassCastException where the
        // caller uses the result.
        return (T) PropertyUtil.getPropertyValue(element, propertyName);
    }

    public <T> void setNotUndoable(IModelObject element, String propertyName, T value) {
        // Comparison uses Objects.equals, so setting "A" over "A", or null over null, creates no
        // command. Setting "B" over "A" runs the wrapped set command outside the stack.
        if (!Objects.equals(value, getValue(element, propertyName))) {
            executeNotInStack(createSetCommand(element, propertyName, value));
        }
    }

    public void setUndoable(IModelObject element, String propertyName, Object newValue, String requestedUsername) {
        // Same equality short-circuit as setNotUndoable, but the command goes onto the stack under
        // the given username.
        if (!Objects.equals(newValue, getValue(element, propertyName))) {
            execute(createSetCommand(element, propertyName, newValue), requestedUsername);
        }
    }

    public ICommand createSetCommand(IModelObject element, String propertyName, Object newValue) {
        ICommand setValueCommand = createSimpleSetCommand(element, propertyName, newValue);
        return wrapSetCommand(element, propertyName, newValue, setValueCommand);
    }

    public ICommand createSetCustomTypeCommand(IGenericMultiCustomizedObject element, String propertyName, CustomType newValue, Class<?> ctClass) {
        ICommand setValueCommand = createSimpleSetCustomTypeCommand(element, propertyName, newValue, ctClass);
        return wrapSetCommand(element, propertyName, newValue, setValueCommand);
    }

    /**
     * If the hook appends nothing, the bare set command is returned. Otherwise the set command is
     * added first, followed by the extra commands in the order the hook appended them.
     */
    private ICommand wrapSetCommand(Object element, String propertyName, Object newValue, ICommand setValueCommand) {
        List<ICommand> additionalCommands = new LinkedList<>();
        processSet(element, propertyName, newValue, additionalCommands);
        if (additionalCommands.isEmpty()) {
            return setValueCommand;
        } else {
            CompoundCommand command = new CompoundCommand();
            command.addCommand(setValueCommand);
            additionalCommands.forEach(command::addCommand);
            return command;
        }
    }

    /**
     * Overridable factory for the primary set command that createSetCommand wraps.
     */
    protected ICommand createSimpleSetCommand(IModelObject element, String propertyName, Object newValue) {
        return new PropertyChangeCommand<>(entityManager, element, propertyName, newValue);
    }

    protected ICommand createSimpleSetCustomTypeCommand(IGenericMultiCustomizedObject element, String propertyName, CustomType newValue, Class<?> ctClass) {
        return new CustomTypeChangeCommand(entityManager, element, propertyName, newValue, ctClass);
    }

    /**
     * Default hook adds nothing. Subclasses append commands that must accompany a property change.
     */
    protected void processSet(Object element, String propertyName, Object newValue, List<ICommand> additionalCommands) {
    }

    ;

    public void addElementUndoable(IModelObject owner, String propertyName, Object element, String requestedUsername) {
        execute(createAddCommand(owner, propertyName, element), requestedUsername);
    }

    public ICommand createAddCommand(IModelObject owner, String propertyName, Object element) {
        // Built the same way as a set: the primary add command comes first, then whatever
        // processAdd appended.
        AddToCollectionCommand<?> addCommand = new AddToCollectionCommand<>(entityManager, owner, propertyName, element);
        List<ICommand> additionalCommands = new LinkedList<>();
        processAdd(owner, propertyName, element, additionalCommands);
        if (additionalCommands.isEmpty()) {
            return addCommand;
        } else {
            CompoundCommand command = new CompoundCommand();
            command.addCommand(addCommand);
            additionalCommands.forEach(command::addCommand);
            return command;
        }
    }

    /**
     * Default hook adds nothing. Subclasses append commands that must accompany an add.
     */
    protected void processAdd(Object owner, String propertyName, Object element, List<ICommand> additionalCommands) {
    }

    ;

    public void removeElementUndoable(IModelObject owner, String propertyName, Object element, String requestedUsername) {
        execute(createRemoveCommand(owner, propertyName, element), requestedUsername);
    }

    public ICommand createRemoveCommand(IModelObject owner, String propertyName, Object element) {
        // The primary remove command is followed by whatever processRemove appended.
        RemoveFromCollectionCommand<?> removeCommand = new RemoveFromCollectionCommand<>(entityManager, owner,
                propertyName, element);
        List<ICommand> additionalCommands = new LinkedList<>();
        processRemove(owner, propertyName, element, additionalCommands);
        if (additionalCommands.isEmpty()) {
            return removeCommand;
        } else {
            CompoundCommand command = new CompoundCommand();
            command.addCommand(removeCommand);
            additionalCommands.forEach(command::addCommand);
            return command;
        }
    }

    /**
     * Default hook adds nothing. Subclasses append commands that must accompany a removal.
     */
    protected void processRemove(Object owner, String propertyName, Object element, List<ICommand> additionalCommands) {
    }

    ;

    public void setElement(IModelObject owner, String propertyName, Object element, int index, String requestedUsername) {
        execute(createSetElementCommand(owner, propertyName, element, index), requestedUsername);
    }

    /**
     * Replacement is a remove of the current element followed by an add at the same index, as one
     * compound command.
     * The index must be valid for the property's list, which must not be null.
     */
    protected CompoundCommand createSetElementCommand(IModelObject owner, String propertyName, Object element, int index) {
        // The element currently at the index is read before any command is built, so the removal
        // targets that exact object. An out-of-range index throws from List.get.
        Object removedElement = ((List) getValue(owner, propertyName)).get(index);
        CompoundCommand command = new CompoundCommand();
        // The removal goes through createRemoveCommand, so processRemove hooks apply. The add
        // below is built directly, so processAdd hooks do not.
        command.addCommand(createRemoveCommand(owner, propertyName, removedElement));
        command.addCommand(new AddToCollectionCommand<>(entityManager, owner, propertyName, element, index));
        return command;
    }

    public Object cloneSimpleValue(final Object object, final Field field, final Object oldValue) {
        Object newValue = null;
        // Values of these types are returned as the same reference, not copied.
        if (oldValue instanceof Integer
                || oldValue instanceof Double
                || oldValue instanceof Long
                || oldValue instanceof Boolean
                || oldValue instanceof String
                || oldValue instanceof Enum<?>
                || oldValue instanceof Class<?>
                || oldValue instanceof LocalDate
                || oldValue instanceof LocalTime
                || oldValue instanceof LocalDateTime
                || oldValue instanceof Color
                || oldValue instanceof User
                || oldValue instanceof InitialState
        ) { /// shared as is
            newValue = oldValue;
        } else if (oldValue instanceof DistributionValueGenerator) {
            newValue = oldValue;
        } else if (oldValue instanceof DatePair) {
            // DatePair is rebuilt from its start and end, so the copy is a distinct object.
            newValue = new DatePair(((DatePair) oldValue).getStart(), ((DatePair) oldValue).getEnd());
        } else if (oldValue instanceof Icon) {
            newValue = oldValue;
        } else if (oldValue instanceof UUID) {
            UUID oldUUID = (UUID) oldValue;
            newValue = new UUID(oldUUID.getMostSignificantBits(), oldUUID.getLeastSignificantBits());
        } else if (oldValue instanceof List) {
            // Lists are copied element by element through this same method, so nested lists are
            // handled too. Elements that could not be copied come back as null and are dropped.
            // For example, [1, unknownObject, "x"] becomes [1, "x"] and one warning is logged.
            newValue = ((List<?>) oldValue).stream()
                    .map(o -> cloneSimpleValue(object, field, o))
                    .filter(o -> o != null)
                    .collect(Collectors.toList());
        } else if (oldValue instanceof Occurrence) {
            newValue = oldValue;
        } else if (oldValue instanceof EnumSet) {
            newValue = oldValue;
        } else {
            // Unrecognised types are logged with the owning class and field name, and null is
            // returned.
            LOGGER.warn("could not copy value: {} {}.{}", oldValue.getClass().getName(), object.getClass().getSimpleName(), field.getName());
        }
        return newValue;
    }

    public void clearStack(String requestedUsername, boolean notifyListeners) {
        commandStack.clear(requestedUsername, notifyListeners);
    }

    public void clearStack(String requestedUsername) {
        commandStack.clear(requestedUsername);
    }

}
