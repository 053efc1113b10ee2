package com.garlania.service.business;

/**
 * Интерфейс для управления сессиями пользователей.
 */
public interface IUserSessionController {

    /**
     * Opens a session for the user with this id.
     */
    void createSession(long userId);
}
