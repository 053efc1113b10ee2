/*
 * Puts an experiment's dashboard pages into a caller-given order and can restore the previous one.
 * execute and undo both run doReorder. It reads the current page IDs, checks the requested list
 * once, rebuilds the page list in that order and returns the old order marked as checked for the
 * opposite step. For pages 3, 1, 2 and a request 1, 2, 3, the list becomes 1, 2, 3 and undo gets
 * 3, 1, 2.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ReorderPageCommand extends AbstractCommand {

  private final ExperimentManager experimentManager;
  /**
   * Both directions use DoArguments, since undoing a reorder is another reorder.
   */
  private final Arguments<DoArguments, DoArguments> arguments;

  public ReorderPageCommand(
    ExperimentManager experimentManager,
    long rcId,
    List<Long> pageIds
  ) {
    this.experimentManager = experimentManager;
    arguments = Arguments.toDo(new DoArguments(rcId, pageIds, false));
  }

  @Override
  public void execute() {
    arguments.runDo(this::doReorder);
  }

  @Override
  public void undo() {
    arguments.runUndo(this::doReorder);
  }

  private DoArguments doReorder(DoArguments args) {

    IExperimentData rc = experimentManager.getRC(args.rcId);

    List<DashboardPage> pages = rc.getDashboardData().getPages();
    List<Long> oldOrder = pages.stream().
      map(DashboardPage::getId).
      collect(Collectors.toList());

    // Only the caller's list is checked; an order returned from here was read from the pages
    // themselves. The size check together with the set comparison rejects repeated IDs.
    if (!args.validationDone) {
      // E.g. with pages 1, 2, 3, the list 1, 1, 3 has the right size but a different set and is
      // rejected.
      if (oldOrder.size() != args.pageIds.size() || !new HashSet<>(oldOrder).equals(new HashSet<>(args.pageIds))) {
        throw new ManagerException.UnprocessableException("'pageIds' must contain all page IDs in the experiment data");
      }
    }

    // Built before clear so the page objects stay reachable; Collectors.toMap throws
    // IllegalStateException if two pages share an ID.
    Map<Long, DashboardPage> pagesByIds =
      pages.stream().collect(Collectors.toMap(DashboardPage::getId, p -> p));
    pages.clear();
    args.pageIds.forEach(pageId -> pages.add(pagesByIds.get(pageId)));

    // A change record with no page ID is added on every run, execute and undo alike.
    addChangeModel(
      ChangeModel.builder()
        .scenarioId(rc.getScenarioId())
        .rcId(args.rcId)
        .type("dashboard-page")
        .build()
    );

    return new DoArguments(args.rcId, oldOrder, true);
  }

  private static class DoArguments {

    final long rcId;
    final List<Long> pageIds;
    final boolean validationDone;

    public DoArguments(
      long rcId,
      List<Long> pageIds,
      boolean validationDone) {
      this.rcId = rcId;
      this.pageIds = pageIds;
      this.validationDone = validationDone;
    }
  }
}
