/*
 * Describes administration queries over processes. Both listing methods default to an empty list,
 * so implementers need only supply the stop check.
 */
package com.garlania.service.business.processes;

import com.garlania.service.api.process.ApiProcess;

import java.util.Collections;
import java.util.List;

public interface IAdministrationProcesses {

    default List<ApiProcess> getProcesses()
    {
        return Collections.emptyList();
    }

    Boolean isEnableToStop(String processId);

    default List<ApiProcess> getProcessesByProjectId(long projectId)
    {
        return Collections.emptyList();
    }

}
