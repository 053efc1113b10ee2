/*
 * Converts a Project into its API response, copying ids, timestamps and deletion state as they
 * are, plus an accessibility flag the caller supplies.
 */
package com.garlania.service.services.mapper;

import com.garlania.data.Project;
import com.garlania.service.api.project.ApiProjectResponse;

import org.springframework.stereotype.Component;

@Component
public class ProjectMapper {

    /**
     * The accessible flag is not derived from the project; the caller's value, even null, is
     * passed through unchanged.
     */
    public ApiProjectResponse mapToApiView(Project project, Boolean accessible) {
        return new ApiProjectResponse(project.getId(), project.getName(),
                project.getCurrentUserId(),
                project.getOwnerUserId(),
                project.getCreatedAt(),
                project.getLastViewedDate(),
                project.getDeletionDate(),
                project.isDeleted(),
                accessible);
    }
}
