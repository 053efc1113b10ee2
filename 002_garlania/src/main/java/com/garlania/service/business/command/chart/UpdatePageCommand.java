/*
 * Renames one dashboard page and records a dashboard-page change. Execute and undo run the same
 * function, which returns the page's previous name with validationDone set, so the reverse run
 * restores it without the duplicate check. On a first run the new name is applied before
 * PageRules.firstDuplicate examines the whole dashboard. If a duplicate is found, the old name is
 * restored before the conflict is thrown.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import org.jetbrains.annotations.NotNull;

public class UpdatePageCommand extends AbstractCommand {

    private final Arguments<DoArguments, DoArguments> arguments;
    private final ExperimentManager experimentManager;

    public UpdatePageCommand(ExperimentManager experimentManager,
                             long rcId, long pageId, String newName) {
        this.experimentManager = experimentManager;
        this.arguments = Arguments.toDo(new DoArguments(rcId, pageId, newName, false));
    }

    @Override
    public void execute() {
        arguments.runDo(this::doUpdate);
    }

    @Override
    public void undo() {
        arguments.runUndo(this::doUpdate);
    }

    @NotNull
    private DoArguments doUpdate(DoArguments args) {

        IExperimentData experimentData = experimentManager.getRC(args.rcId);

        DashboardData dashboardData = experimentData.getDashboardData();
        DashboardPage page = dashboardData.getPage(args.pageId);

        // An unknown page id throws before any change.
        if (page == null) {
            throw new ManagerException.ElementNotFoundException("Page not found by ID: " + args.pageId);
        }

        // Captured before the rename; it serves both as the undo arguments and as the name to
        // restore on conflict.
        DoArguments newArgs = new DoArguments(args.rcId, args.pageId, page.getPageName(), true);
        // Set before the check, since the duplicate search reads the names from the dashboard
        // itself.
        page.setPageName(args.name);

        if (!args.validationDone) {
            String dup = PageRules.firstDuplicate(dashboardData);
            // Reverting first means a rejected rename leaves the page as it was.
            if (dup != null) {
                page.setPageName(newArgs.name);
            }

            ManagerException.throwConflictIf(dup != null, "Page name already exists: %s", dup);
        }

        addChangeModel(ChangeModel
                .builder()
                .scenarioId(experimentData.getScenarioId())
                .rcId(args.rcId)
                .type("dashboard-page")
                .dashboardPageId(page.getId())
                .build());

        return newArgs;
    }

    /**
     * Private constructor: only this class builds the run arguments.
     */
    @AllArgsConstructor(access = AccessLevel.PRIVATE)
    private static class DoArguments {
        final long rcId;
        final long pageId;
        final String name;
        final boolean validationDone;
    }

}
