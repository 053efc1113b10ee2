package com.garlania.service.repository;

import com.garlania.data.UserCommandsLog;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository to access archive of user command
 */
public interface UserCommandsLogRepository extends CrudRepository<UserCommandsLog, Long> {
}
