/*
 * Spring Data JPA repository for scenarios that combines derived finders, JPQL queries checking a
 * user's access through the scenario's project, and a soft-delete update, plus the custom query
 * methods it inherits.
 */
package com.garlania.service.repository.scenario;

import com.garlania.data.scenario.Scenario;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ScenarioRepository extends JpaRepository<Scenario, Long>, ScenarioRepositoryCustom {

    <T> List<T> findByOrderByOrderIndexAscIdAsc(Class<T> type);

    List<Scenario> findAllByProjectId(Long projectId);

    /**
     * When several scenarios in a project share a name only the first match is returned, and null
     * when none match.
     */
    Scenario findFirstByProjectIdAndName(Long projectId, String name);

    List<Scenario> findAllByIdIn(Collection<Long> id);

    /**
     * MAX over a project with no scenarios yields null, which arrives here as an empty Optional.
     */
    @Query("SELECT MAX(s.orderIndex) FROM Scenario s WHERE s.projectId = :projectId")
    Optional<Integer> findMaxOrderIndexByProjectId(@Param("projectId") Long projectId);

    /**
     * The project must be the user's current project, and the user must own the scenario, own the
     * project, or be authorized on it while the scenario has no owner; DISTINCT removes the
     * repeats that the authorized-users join produces.
     */
    @Query("SELECT DISTINCT s from Scenario s " +
            "JOIN Project p on p.id = s.projectId " +
            "LEFT JOIN p.ownerUser pou " +
            "LEFT JOIN p.currentUser cu " +
            "LEFT JOIN p.authorizedUsers au " +
            "LEFT JOIN s.ownerUser sou " +
            "WHERE (s.id=:scenarioId) " +
            "AND (cu.username = :username) " +
            "AND ((sou.username=:username) OR (pou.username=:username) OR ((sou.username is null) AND (au.username=:username)))")
    Optional<Scenario> findEditableAndDeletableScenarioByIdAndUsernameInCurrentProject(@Param("scenarioId") Long scenarioId, @Param("username") String username);

    /**
     * Access is granted either when the project is the user's current one and the user owns it or
     * is authorized on it, or when forceServerAdminAccess is true and the user belongs to the
     * ServerAdmin group, without regard to the current project.
     */
    @Query("SELECT DISTINCT s from Scenario s " +
            "JOIN Project p on p.id = s.projectId " +
            "LEFT JOIN p.ownerUser ou " +
            "LEFT JOIN p.currentUser cu " +
            "LEFT JOIN p.authorizedUsers au " +
            "WHERE (s.id = :scenarioId) " +
            "AND (((cu.username = :username) AND " +
            "(ou.username = :username or au.username = :username)) " +
            "OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin))) ")
    Optional<Scenario> findAuthorizedScenarioInCurrentProject(@Param("username") String username,
                                                          @Param("scenarioId") Long scenarioId,
                                                          @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);

    /**
     * Soft delete: isDelete true sets visible to false, while false or null falls to ELSE and sets
     * it back to true; the row itself is kept.
     */
    @Modifying
    @Query("UPDATE Scenario s SET s.visible = CASE WHEN :isDelete = TRUE THEN FALSE ELSE TRUE END WHERE s.id = :scenarioId")
    void setScenarioDeleted(@Param("scenarioId") Long scenarioId, @Param("isDelete") Boolean isDelete);

}
