/*
 * Lets an administrator force a user's logout, and lists non-admin users with their current
 * session ids. Both operations touch the session registry while synchronized on the shared
 * userSessionMonitor, so a logout's read-then-drop of sessions cannot interleave with the listing
 * snapshot or with other code locking that monitor. Permission rules come from the inherited
 * isForbiddenToLogoutUser.
 */
package com.garlania.service.services.administration;

import com.garlania.data.auth.User;
import com.garlania.data.auth.UserGroup;
import com.garlania.data.session.AlxUserSession;
import com.garlania.service.api.mapper.user.UserToApiMapper;
import com.garlania.service.api.user.ApiUser;
import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.UserManager;
import com.garlania.service.business.UserSessionMonitor;
import com.garlania.service.services.ProjectService;
import com.garlania.service.services.notifications.NotificationService;
import com.garlania.service.socket.handlers.UserSessionHolder;
import com.garlania.service.socket.messages.UserSessionCloseRequest;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Component
public class AdministrationUsersService extends AbstractAdministrationService {

    private final UserSessionHolder userSessionHolder;
    private final UserSessionMonitor userSessionMonitor;
    private final CommonManager commonManager;
    private final NotificationService notificationService;
    private final UserManager userManager;
    private final UserToApiMapper userToApiMapper;
    private final ProjectService projectService;
    private final PlatformConfiguration platformConfiguration;

    @Autowired
    public AdministrationUsersService(
            final UserSessionHolder userSessionHolder,
            final UserSessionMonitor userSessionMonitor,
            final CommonManager commonManager,
            final NotificationService notificationService,
            final UserManager userManager,
            final UserToApiMapper userToApiMapper,
            final ProjectService projectService,
            final PlatformConfiguration platformConfiguration) {
        this.userSessionHolder = userSessionHolder;
        this.userSessionMonitor = userSessionMonitor;
        this.commonManager = commonManager;
        this.notificationService = notificationService;
        this.userManager = userManager;
        this.userToApiMapper = userToApiMapper;
        this.projectService = projectService;
        this.platformConfiguration = platformConfiguration;
    }

    public boolean logoutById(final User user, final User userToLogout) {
        // Returns false when either user is null; a caller outside ServerAdmin causes a
        // ForbiddenException instead.
        if (isForbiddenToLogoutUser(user, userToLogout)) return false;
        if (userToLogout != null) {
            synchronized (userSessionMonitor) {
                // The current session id is read before the sessions are dropped so that the close
                // notification, sent with reason BY_ADMIN, can name it.
                String sessionId = userSessionHolder.getCurrentSession(userToLogout.getId());
                userSessionHolder.dropSessions(userToLogout.getId());
                String username = userToLogout.getUsername();
                notificationService.sendSessionClosedMessage(username, sessionId, UserSessionCloseRequest.Reason.BY_ADMIN);
                commonManager.clearStack(username, false);
                // A current project is closed only in server mode and only when the user has one
                // open.
                if (platformConfiguration.isServer() && null != userToLogout.getCurrentProjectId()) {
                    projectService.closeCurrentProject(userToLogout, false);
                }
                log.debug("<--- User: {} was logged out by {}, session: {} was closed", userToLogout.getId(), user.getId(), sessionId);
            }
            return true;
        }
        return false;
    }

    @Transactional(readOnly = true)
    public List<ApiUser> findUsers() {
        // Sessions are copied into a map under the monitor and the mapping runs outside it. If two
        // sessions share a user id, Collectors.toMap throws IllegalStateException.
        Map<Long, String> userIdToSession;
        synchronized (userSessionMonitor) {
            userIdToSession = userSessionHolder.findAll().stream()
                    .collect(Collectors.toMap(AlxUserSession::getUserId, AlxUserSession::getSessionId));
        }
        // Users in the ServerAdmin group are excluded, and a user with no session gets a null
        // sessionId.
        return userManager.findByUsergroupNotIn(List.of(UserGroup.ServerAdmin)).stream()
                .map(userToApiMapper::mapFromEntityToView)
                .peek(u -> u.setSessionId(userIdToSession.get(u.getId())))
                .collect(Collectors.toList());
    }
}
