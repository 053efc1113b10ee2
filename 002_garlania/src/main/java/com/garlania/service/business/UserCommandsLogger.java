/*
 * Turns one user command's details into a UserCommandsLog entity and stores it through the
 * injected repository; each call writes one new row and nothing is read back.
 */
package com.garlania.service.business;

import com.garlania.data.UserCommandsLog;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.repository.UserCommandsLogRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UserCommandsLogger {
    final UserCommandsLogRepository commandsRepository;

    @Autowired
    public UserCommandsLogger(UserCommandsLogRepository commandsRepository) {
        this.commandsRepository = commandsRepository;
    }

    // Does nothing; commands are logged through the detailed overload.
    public void logUserCommand(ICommand command, boolean inStack) {
    }

    /**
     * Copies the arguments field by field into a fresh entity, so every call produces a separate
     * record even when commandUUID repeats; the UUID goes into the request UUID field.
     */
    public void logUserCommand(String commandUUID, String commandName, String commandDescription,
                               long scenarioID, String parameterName, boolean headCommand,
                               String oldValue, String newValue, boolean inStack) {
        UserCommandsLog userCommand = new UserCommandsLog();

        userCommand.setRequestUUID(commandUUID);
        userCommand.setCommandName(commandName);
        userCommand.setCommandDescription(commandDescription);
        userCommand.setScenarioID(scenarioID);
        userCommand.setParameterName(parameterName);
        userCommand.setInStack(inStack);
        userCommand.setOldValue(oldValue);
        userCommand.setNewValue(newValue);

        // Persisting is left entirely to the repository's save, and anything it throws reaches the
        // caller unchanged.
        commandsRepository.save(userCommand);
    }
}
