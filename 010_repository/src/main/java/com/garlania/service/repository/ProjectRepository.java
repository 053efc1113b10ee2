package com.garlania.service.repository;

import com.garlania.data.Project;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * For the forceServerAdminAccess queries, a null flag makes ":force = true" unknown in SQL, and
 * that branch then admits nothing. Forcing also requires the user to be in the ServerAdmin group.
 */
@Repository
public interface ProjectRepository extends JpaRepository<Project, Long>, JpaSpecificationExecutor<Project> {
    /**
     * Returns deleted projects too; only the custom queries filter on isDeleted.
     */
    @Override
    @NotNull
    Optional<Project> findById(@NotNull Long id);

    /**
     * Matches on currentUser, not the owner, and ignores isDeleted. More than one match makes the
     * Optional lookup throw.
     */
    @Query("SELECT p FROM Project p JOIN p.currentUser u WHERE u.username = :username")
    Optional<Project> findByUsername(@Param("username") String username);

    /**
     * Removes the row itself, unlike the isDeleted flag the queries filter on.
     */
    @Override
    void deleteById(@NotNull Long id);

    /**
     * Finds a non-deleted project owned by the user, or any non-deleted project
     * when server admin access is forced and the user is a ServerAdmin
     */
    @Query("SELECT p FROM Project p LEFT JOIN p.ownerUser ou WHERE (p.isDeleted = FALSE) AND (p.id = :projectId) AND ((ou.username = :username) OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin))) ")
    Optional<Project> findByOwnerUsernameAndProjectId(@Param("username") String username, @Param("projectId") Long projectId, @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);

    /**
     * Finds non-deleted projects owned by the user, or any non-deleted projects
     * when server admin access is forced and the user is a ServerAdmin
     */
    @Query("SELECT p FROM Project p LEFT JOIN p.ownerUser ou WHERE (p.isDeleted = FALSE) AND (p.id in :projectIds) AND ((ou.username = :username) OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin))) ")
    List<Project> findByOwnerUsernameAndProjectIdIn(@Param("username") String username, @Param("projectIds") Set<Long> projectIds, @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);


    /**
     * The left join keeps projects without an owner, so the admin branch can still return them.
     */
    @Query("SELECT p FROM Project p LEFT JOIN p.ownerUser ou WHERE (p.isDeleted = FALSE) AND ((ou.username = :username) OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin))) ")
    List<Project> findByOwnerUsername(@Param("username") String username, @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);


    /**
     * Uses the same filter as findByOwnerUsername; keep the two in step.
     */
    @Query("SELECT COUNT(p) FROM Project p LEFT JOIN p.ownerUser ou WHERE (p.isDeleted = FALSE) AND ((ou.username = :username) OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin)))")
    long getOwnedProjectsCountByOwnerUsername(@Param("username") String username, @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);

    /**
     * Finds non-deleted projects where the user is in the project's authorizedUsers or ownerUser field,
     * or all of them when server admin access is forced and the user is a ServerAdmin
     */
    @Query("SELECT DISTINCT p FROM Project p LEFT JOIN p.ownerUser ou LEFT JOIN p.authorizedUsers au WHERE (p.isDeleted = FALSE) AND ((ou.username = :username or au.username = :username) OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin))) ")
    List<Project> findPermittedProjects(@Param("username") String username, @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);

    /**
     * Finds the non-deleted project if the user is in its authorizedUsers or ownerUser field,
     * or if server admin access is forced and the user is a ServerAdmin
     */
    @Query("SELECT DISTINCT p FROM Project p LEFT JOIN p.ownerUser ou LEFT JOIN p.authorizedUsers au WHERE (p.isDeleted = FALSE) AND (p.id = :projectId) AND ((ou.username = :username or au.username = :username) OR ((:forceServerAdminAccess = true) AND EXISTS(SELECT su FROM User su WHERE su.username = :username AND su.usergroup = com.garlania.data.auth.UserGroup.ServerAdmin))) ")
    Optional<Project> findPermittedProject(@Param("username") String username, @Param("projectId") Long projectId, @Param("forceServerAdminAccess") Boolean forceServerAdminAccess);

    /**
     * Finds the projects that are marked as deleted.
     */
    @Query("SELECT p FROM Project p WHERE p.isDeleted = TRUE")
    List<Project> findDeletedProjects();
}
