/*
 * Response for project removal: the project id, whether removal happened, and whether it has
 * processes.
 */
package com.garlania.service.api.project;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@AllArgsConstructor
@NoArgsConstructor
public class ApiProjectRemoveResponse {
    public Long id;
    public Boolean removed;
    public Boolean hasProcesses;
}
