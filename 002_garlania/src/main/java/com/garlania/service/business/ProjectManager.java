/*
 * Wraps the project repository for lookups by owner, by permission, by id or by table filter, for
 * saving and for soft or hard deletion. Single-project lookups raise ManagerException's not-found
 * error when the repository finds nothing, so callers never receive null from them.
 */
package com.garlania.service.business;

import com.garlania.data.Project;
import com.garlania.data.project.table.SortOrder;
import com.garlania.service.api.table.ApiTablePropertiesRequest;
import com.garlania.service.business.specification.FilterSpecification;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.ProjectRepository;

import jakarta.validation.constraints.NotNull;

import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Nullable;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProjectManager {
    private final ProjectRepository repository;

    public ProjectManager(ProjectRepository repository){
        this.repository = repository;
    }

    /**
     * Finds the project only when the user may access it; otherwise a not-found error is raised.
     */
    public Project getAuthorizedProject(Long projectId, String requestedUsername) {
        Optional<Project> projectOptional = repository.findPermittedProject(requestedUsername, projectId, true);
        ManagerException.throwNotFoundIf(projectOptional.isEmpty(), "Project", projectId);
        return projectOptional.get();
    }

    /**
     * Unlike getAuthorizedProject, matches only projects that the user owns.
     */
    public Project getOwnedProject(Long projectId, String requestedUsername) {
        Optional<Project> projectOptional = repository.findByOwnerUsernameAndProjectId(requestedUsername, projectId, true);
        ManagerException.throwNotFoundIf(projectOptional.isEmpty(), "Project", projectId);
        return projectOptional.get();
    }

    public List<Project> getOwnedProjects(String requestedUsername) {
        return repository.findByOwnerUsername(requestedUsername, true);
    }

    public long getOwnedProjectsCount(String requestedUsername) {
        return repository.getOwnedProjectsCountByOwnerUsername(requestedUsername, true);
    }

    public List<Project> getPermittedProjects(String username) {
        return repository.findPermittedProjects(username, true);
    }

    /**
     * With a null request, returns all projects unfiltered and unsorted. Otherwise each filter
     * pair becomes a FilterSpecification.Filter and each sort entry becomes a Sort.Order, applied
     * in the listed order.
     */
    public List<Project> getProjects(@Nullable ApiTablePropertiesRequest request) {
        return Optional.ofNullable(request)
                .map(r -> repository.findAll(
                        new FilterSpecification(request.tableProperties.filter.propertiesList.stream()
                                .map(pv -> {
                                    // A quoted value is matched case-strictly without its quotes:
                                    // "Plant" in quotes becomes Plant with strict case, and Plant
                                    // unquoted stays Plant with strict case off.
                                    boolean strictCase = StringUtils.isSurroundedWithQuotes(pv.value);
                                    return new FilterSpecification.Filter(pv.key, strictCase
                                            ? StringUtils.removeFirstAndLastQuotes(pv.value)
                                            : pv.value, strictCase);
                                })
                                .collect(Collectors.toList())),
                        Sort.by(request.tableProperties.sortBy.stream()
                                .map(s -> new Sort.Order(toDirection(s.order), s.property))
                                .collect(Collectors.toList()))))
                .orElse(repository.findAll());
    }

    public List<Project> getProjects(List<Long> ids) {
        return repository.findAllById(ids);
    }

    /**
     * REQUIRES_NEW runs this read in its own transaction, suspending any transaction of the
     * caller.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public List<Project> requireProjectsByIdList(List<Long> ids) {
        return repository.findAllById(ids);
    }

    /**
     * Maps ASC and DESC to Spring directions; any other sort order raises
     * IllegalArgumentException.
     */
    private Sort.Direction toDirection(SortOrder sortOrder) {
        switch (sortOrder) {
            case ASC -> {
                return Sort.Direction.ASC;
            }
            case DESC -> {
                return Sort.Direction.DESC;
            }
            default -> throw new IllegalArgumentException("Property sort order");
        }
    }

    @Transactional
    public boolean remove(Long projectId) {
        repository.deleteById(projectId);
        return true;
    }

    @Transactional
    public Project save(Project project) {
        return repository.save(project);
    }

    @Transactional
    public List<Project> saveAll(List<Project> projects) {
        return repository.saveAll(projects);
    }

    public Project saveAndFlush(Project project) {
        return repository.saveAndFlush(project);
    }

    /**
     * Runs in its own transaction, so the flag is committed independently of the caller's
     * transaction. A missing id raises not-found through findById.
     */
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void setProjectDeleted(@NotNull Long projectId, @NotNull Boolean deleted) {
        Project project = findById(projectId);
        project.setDeleted(deleted);
        // Marking deleted stamps the current UTC time; restoring clears the date.
        project.setDeletionDate(deleted ? OffsetDateTime.now(ZoneOffset.UTC) : null);
        repository.save(project);
    }

    public Project add(Project project) {
        return save(project);
    }

    public Project findById(Long projectId) {
        Optional<Project> projectOptional = repository.findById(projectId);
        ManagerException.throwNotFoundIf(projectOptional.isEmpty(), "Project", projectId);
        return projectOptional.get();
    }

    /**
     * Returns the id of the project found for the user, or null when there is none.
     */
    @Nullable
    public Long getProjectIdByUsername(String username) {
        Project project = repository.findByUsername(username).orElse(null);
        if (project != null) {
            return project.getId();
        } else {
            return null;
        }
    }

    @Transactional(readOnly = true)
    public List<Project> getProjects() {
        return repository.findAll();
    }

    @Transactional(readOnly = true)
    public List<Project> getDeletedProjects() {
        return repository.findDeletedProjects();
    }
}
