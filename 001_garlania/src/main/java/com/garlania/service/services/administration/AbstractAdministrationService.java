package com.garlania.service.services.administration;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.service.api.process.ApiProcess;
import com.garlania.service.exception.ManagerException;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractAdministrationService {

    // Missing users count as forbidden; a non-admin caller gets an exception instead of a result.
    public boolean isForbiddenToLogoutUser(final User user, final User userToLogout) {
        if (null != user && null != userToLogout) {
            if (user.getGroup().equals(UserGroup.ServerAdmin)) return false;
        } else {
            return true;
        }

        // Reached only with both users present and a non-admin caller, so true is never returned
        // for them.
        log.info("Forbidden to log out user {} for {}", user.getUsername(), userToLogout.getUsername());
        throw new ManagerException.ForbiddenException(String.format("i18n-AdministrationRestrictions_ERROR_MESSAGE"));
    }

    // Admins, the process owner and owners of the process's project may stop it; anyone else gets an exception.
    public boolean isForbiddenToStopProcess(final User user, final ApiProcess process) {
        if (null != user && null != process) {
            // A process whose project id is null matches no owned project.
            if (user.getGroup().equals(UserGroup.ServerAdmin) || user.getUsername().equals(process.getUsername()) || user.getOwnedProjects().stream().anyMatch(p -> p.getId().equals(process.getProjectId()))) {
                return false;
            }
        } else {
            return true;
        }

        // Both arguments are non-null here; a true result comes only from a null argument.
        log.info("Forbidden to stop process {} with id {} for user {}", process.type, process.id, user.getUsername());

        throw new ManagerException.ForbiddenException(String.format("i18n-AdministrationRestrictions_ERROR_MESSAGE"));
    }

}
