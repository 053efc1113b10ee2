/*
 * Spring Data derives both queries from the method names, finding or deleting sessions by user id
 * instead of by the string primary key.
 */
package com.garlania.service.repository.session;

import com.garlania.data.session.AlxUserSession;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface UserSessionRepository extends JpaRepository<AlxUserSession, String> {
    void deleteByUserId(Long userId);

    Optional<AlxUserSession> findByUserId(Long userId);
}
