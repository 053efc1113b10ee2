/*
 * Prepares stored data and temporary files inside one Spring transaction. In server configuration
 * it first clears the current user on every project and saves them all. In every configuration it
 * then empties the CPLEX working directory under the application temp directory.
 */
package com.garlania.service.business.data;

import com.garlania.data.Project;
import com.garlania.service.business.PlatformConfiguration;
import com.garlania.service.business.ProjectManager;
import com.garlania.service.business.experiment.cplex.no.CPLEXOptimization;
import com.garlania.service.business.util.FileUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.List;

import lombok.AllArgsConstructor;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@AllArgsConstructor
public class DataPreparer {

    private final ProjectManager projectManager;
    private final PlatformConfiguration platformConfiguration;

    @Transactional
    public void prepare() {
        if (platformConfiguration.isServer()) {
            resetCurrentUsersForAllProjects();
        }
        clearCplexTempDirectory();
    }

    private void resetCurrentUsersForAllProjects() {
        List<Project> projects = projectManager.getProjects();
        projects.forEach(p -> p.setCurrentUser(null));
        // The nulled projects are written back in one saveAll call, inside the same transaction as
        // prepare.
        projectManager.saveAll(projects);
    }

    private void clearCplexTempDirectory() {
        File workingDir = Paths.get(FileUtil.getAlxTempDir(), CPLEXOptimization.CPLEX_TEMP_DIRECTORY_NAME).toFile();
        // If the directory does not exist, nothing is done. cleanDirectory deletes the directory's
        // contents but keeps the directory itself. An IOException is swallowed, so a failed
        // cleanup never makes prepare fail.
        if (workingDir.exists()) {
            try {
                FileUtils.cleanDirectory(workingDir);
            } catch (IOException e) {
                // cleanup is best effort
            }
        }
    }
}
