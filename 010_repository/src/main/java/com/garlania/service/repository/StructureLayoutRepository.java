package com.garlania.service.repository;

import com.garlania.data.scenario.structure.StructureLayout;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Used to store layout settings for particular structures
 */
@Repository
public interface StructureLayoutRepository extends JpaRepository<StructureLayout, String> {
    /**
     * Removes every layout whose string id begins with the given prefix.
     */
    void deleteByIdStartsWith(String targetType);

}
