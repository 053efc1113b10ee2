/*
 * Stores and looks up login sessions in UserSessionRepository, each record pairing a user id with
 * a random UUID as its session id. The session controller calls getCurrentSession, then
 * dropSessions, then createSession, all under one lock.
 */
package com.garlania.service.socket.handlers;

import com.garlania.data.session.AlxUserSession;
import com.garlania.service.repository.session.UserSessionRepository;

import java.util.List;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Slf4j
@RequiredArgsConstructor
public class UserSessionHolder {

    private final UserSessionRepository userSessionRepository;

    @Transactional
    public String createSession(Long userId) {
        String sessionId = UUID.randomUUID().toString();
        AlxUserSession session = new AlxUserSession(userId, sessionId);
        userSessionRepository.save(session);
        return sessionId;
    }

    /**
     * Returns null when the user has no stored session, which is how the caller decides whether an
     * old session must be closed.
     */
    public String getCurrentSession(Long userId) {
        return userSessionRepository
                .findByUserId(userId)
                .map(AlxUserSession::getSessionId)
                .orElse(null);
    }

    @Transactional(readOnly = true)
    public List<AlxUserSession> findAll() {
        return userSessionRepository.findAll();
    }

    @Transactional
    public void dropSessions(Long userId) {
        // Deletes every record of the user, so a following getCurrentSession returns null.
        userSessionRepository.deleteByUserId(userId);
    }

    public void clearAllSessions() {
        userSessionRepository.deleteAll();
    }

}
