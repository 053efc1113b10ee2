/*
 * Adds a named page to an RC's dashboard, with undo and redo driven by an Arguments holder.
 * execute saves the page, attaches it to the dashboard and, on the first run only, rejects
 * duplicate page names. On a duplicate it first undoes both the attach and the save, then throws.
 * undo detaches the page by id, deletes it and returns DoArguments holding the old id with
 * validationDone set, so a redo saves the page again under that id without the name check.
 * requirePageInfoAfterDone exposes the page's id and name only while the command is done.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.dashboard.DashboardData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.util.Pair;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.DashboardPageRepository;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class AddPageCommand extends AbstractCommand {
    private final ExperimentManager experimentManager;
    private final DashboardPageRepository dashboardPageRepository;
    private final Arguments<DoArguments, UndoArguments> arguments;

    public AddPageCommand(
            ExperimentManager experimentManager,
            DashboardPageRepository dashboardPageRepository,
            long rcId,
            String name
    ) {
        this.experimentManager = experimentManager;
        this.dashboardPageRepository = dashboardPageRepository;
        arguments = Arguments.toDo(
                new DoArguments(rcId, null, name, false)
        );
    }

    @Override
    public void execute() {
        arguments.runDo(
                args -> {
                    DashboardPage page = new DashboardPage(args.name);
                    page.setId(args.idToRestore);
                    // The page is saved before it is attached, so page.getId() is available for
                    // the rollback, the change model and PageInfo.
                    page = dashboardPageRepository.save(page);

                    final IExperimentData rc = experimentManager.getRC(args.rcId);

                    final DashboardData dashboardData = rc.getDashboardData();
                    dashboardData.addPage(page);

                    // The check runs after addPage because firstDuplicate inspects the whole
                    // dashboard, including the new page.
                    if (!args.validationDone) {
                        final String duplicate = PageRules.firstDuplicate(dashboardData);
                        // The rollback happens before the throw, so a rejected name leaves neither
                        // a dashboard entry nor a stored page.
                        if (duplicate != null) {
                            dashboardData.removePage(page.getId());
                            dashboardPageRepository.delete(page);
                        }
                        // This is called even when duplicate is null; it throws only when a
                        // duplicate was found.
                        ManagerException.throwConflictIf(
                                duplicate != null,
                                "Page name already exists: %s",
                                duplicate
                        );
                    }

                    addChangeModel(ChangeModel.builder()
                            .scenarioId(rc.getScenarioId())
                            .rcId(args.rcId)
                            .type("dashboard-page")
                            .dashboardPageId(page.getId())
                            .build()
                    );

                    // The returned UndoArguments hold the id undo needs to remove the page.
                    return new UndoArguments(args.rcId, new PageInfo(
                            page.getId(),
                            page.getPageName()
                    ));
                }
        );
    }

    @Override
    public void undo() {
        arguments.runUndo(args -> {
            final IExperimentData rc = experimentManager.getRC(args.rcId);
            // removePage returns the page and its index, and a missing page becomes a
            // NullPointerException here. The index is not kept, so redo does not pass the old
            // position to addPage.
            Pair<DashboardPage, Integer> pageAndIndex = Objects.requireNonNull(
                    rc.getDashboardData().removePage(args.pageInfo.id)
            );
            final DashboardPage page = pageAndIndex.getFirst();

            // The change model is recorded while the page still exists, before the repository
            // delete.
            addChangeModel(ChangeModel.builder()
                    .scenarioId(rc.getScenarioId())
                    .rcId(args.rcId)
                    .type("dashboard-page")
                    .dashboardPageId(page.getId())
                    .build()
            );

            dashboardPageRepository.delete(page);

            // validationDone is true, so a redo skips the duplicate-name check and reuses the same
            // id.
            return new DoArguments(
                    args.rcId,
                    page.getId(),
                    page.getPageName(),
                    true
            );
        });
    }

    @NotNull
    public PageInfo requirePageInfoAfterDone() {
        return arguments.ifDone()
                .map(it -> it.pageInfo)
                .orElseThrow(() -> new IllegalStateException("The command is not done yet"));
    }

    private static class DoArguments {
        final long rcId;
        final Long idToRestore;
        final String name;
        final boolean validationDone;

        private DoArguments(long rcId, Long idToRestore, String name, boolean validationDone) {
            this.rcId = rcId;
            this.idToRestore = idToRestore;
            this.name = name;
            this.validationDone = validationDone;
        }
    }

    private static class UndoArguments {
        final long rcId;
        final PageInfo pageInfo;

        private UndoArguments(long rcId, PageInfo pageInfo) {
            this.rcId = rcId;
            this.pageInfo = pageInfo;
        }
    }

    /**
     * Public, immutable id and name of the added page for callers.
     */
    public static class PageInfo {
        public final long id;
        public final String name;

        public PageInfo(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }
}
