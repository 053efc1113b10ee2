/*
 * Plain Spring Data JPA repository for ConfirmationCode entities keyed by Long, with only
 * inherited methods.
 */
package com.garlania.service.repository;

import com.garlania.data.confirmation_code.ConfirmationCode;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ConfirmationCodeRepository extends JpaRepository<ConfirmationCode, Long> {}
