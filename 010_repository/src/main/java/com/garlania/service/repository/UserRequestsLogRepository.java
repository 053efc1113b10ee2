package com.garlania.service.repository;

import com.garlania.data.UserRequestsLog;

import org.springframework.data.repository.CrudRepository;

/**
 * Repository to access archive of http requests
 */
public interface UserRequestsLogRepository extends CrudRepository<UserRequestsLog, Long> {
}
