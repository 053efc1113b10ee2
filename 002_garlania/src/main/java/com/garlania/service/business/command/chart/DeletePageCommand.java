/*
 * Removes a dashboard page from an experiment and can put it back. init records a dashboard-page
 * ChangeModel for the page before anything runs. execute takes the page out of the dashboard data,
 * deletes it through the repository and keeps its position, ID and name. undo saves a new page
 * with that ID and name and inserts it at the kept position. The DoArguments returned by undo
 * carry the same IDs, so execute can run again.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.util.Pair;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;
import com.garlania.service.repository.DashboardPageRepository;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/** Undo re-creates the page with its previous ID and name at its previous position. */
public class DeletePageCommand extends AbstractCommand {

  private final ExperimentManager experimentManager;
  private final DashboardPageRepository dashboardPageRepository;
  private final Arguments<DoArguments, UndoArguments> arguments;
  /**
   * Kept alongside the arguments because init reads them directly.
   */
  private final long rcId;
  private final long pageId;

  public DeletePageCommand(
      ExperimentManager experimentManager,
      DashboardPageRepository dashboardPageRepository,
      long rcId,
      long pageId) {
    this.experimentManager = experimentManager;
    this.dashboardPageRepository = dashboardPageRepository;
    arguments = Arguments.toDo(new DoArguments(rcId, pageId));

    this.rcId = rcId;
    this.pageId = pageId;
  }

  @Override
  public void init() {
    // The experiment is loaded only to get its scenario ID for the change record.
    IExperimentData rc = experimentManager.getRC(rcId);
    addChangeModel(
        ChangeModel.builder()
            .scenarioId(rc.getScenarioId())
            .rcId(rcId)
            .type("dashboard-page")
            .dashboardPageId(pageId)
            .build());
  }

  @Override
  public void execute() {
    arguments.runDo(
        args -> {
          IExperimentData rc = experimentManager.getRC(args.rcId);
          Pair<DashboardPage, Integer> pageAndIndex =
              rc.getDashboardData().removePage(args.pageId);

          // A null pair is treated as no page with that ID.
          if (pageAndIndex == null) {
            throw new ManagerException.ElementNotFoundException("Page not found by ID: " + args.pageId);
          }

          DashboardPage page = pageAndIndex.getFirst();
          Integer index = pageAndIndex.getSecond();
          dashboardPageRepository.delete(page);

          return new UndoArguments(
              args.rcId, index, new PageInfo(page.getId(), page.getPageName()));
        });
  }

  @Override
  public void undo() {
    arguments.runUndo(
        args -> {
          DashboardPage page = new DashboardPage(args.pageInfo.name);
          page.setId(args.pageInfo.id);

          // The saved instance, not the one built above, is inserted into the dashboard.
          page = dashboardPageRepository.save(page);
          IExperimentData rc = experimentManager.getRC(args.rcId);

          // Inserting at the stored index restores the page's old position, e.g. a page removed
          // from index 1 of three goes back between the other two.
          rc.getDashboardData().addPage(args.index, page);

          return new DoArguments(args.rcId, args.pageInfo.id);
        });
  }

  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  private static class DoArguments {
    final long rcId;
    final long pageId;
  }

  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  private static class UndoArguments {
    final long rcId;
    final int index;
    final PageInfo pageInfo;
  }

  /** Enough to create the page */
  public static class PageInfo {
    public final long id;
    public final String name;

    public PageInfo(long id, String name) {
      this.id = id;
      this.name = name;
    }
  }
}
