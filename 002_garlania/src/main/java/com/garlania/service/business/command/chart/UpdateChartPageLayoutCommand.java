/*
 * Sets the grid position and size of every chart on one dashboard page from a map keyed by chart
 * id. The same function serves execute and undo. It records each chart's current layout, checks
 * the new layouts against the page width and for collisions on a first run only, then applies
 * them. It returns the recorded layouts with validationDone set, so a reverse run restores them
 * without checks, and records a dashboard-chart change for the page.
 */
package com.garlania.service.business.command.chart;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.statistics.ChartData;
import com.garlania.data.statistics.dashboard.DashboardPage;
import com.garlania.data.statistics.dashboard.LayoutData;
import com.garlania.service.business.ExperimentManager;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.Arguments;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.exception.ManagerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

public class UpdateChartPageLayoutCommand extends AbstractCommand {

    private final Arguments<DoArguments, DoArguments> arguments;
    private final ExperimentManager experimentManager;

    public UpdateChartPageLayoutCommand(ExperimentManager experimentManager,
                                        long rcId, long pageId, Map<Long, LayoutRequest> layout) {

        this.experimentManager = experimentManager;
        // validationDone starts false, so the first execute validates the requested layouts.
        this.arguments = Arguments.toDo(new DoArguments(rcId, pageId, layout, false));
    }

    @Override
    public void execute() {
        arguments.runDo(this::updateAndReturnPreviousStateAsArguments);
    }

    @Override
    public void undo() {
        arguments.runUndo(this::updateAndReturnPreviousStateAsArguments);
    }

    private DoArguments updateAndReturnPreviousStateAsArguments(DoArguments args) {
        IExperimentData data = experimentManager.getRC(args.rcId);
        DashboardPage page = data.getDashboardData().getPage(args.pageId);

        HashMap<Long, LayoutRequest> oldLayout = new HashMap<>();
        List<LayoutData> newLayouts = new ArrayList<>();

        // The map must hold an entry for every chart on the page; entries for other chart ids are
        // ignored. Both lists follow page.getCharts() order.
        for (ChartData chart : page.getCharts()) {
            LayoutRequest newLayout = args.layout.get(chart.getId());
            // Copied into a LayoutRequest, so the snapshot holds plain values rather than the
            // chart's LayoutData object.
            oldLayout.put(chart.getId(), LayoutRequest.of(chart.getLayoutData()));
            newLayouts.add(newLayout.createLayoutData());
        }

        // The new layouts are checked together, in chart order, before any is set, since
        // collisions depend on the full page, with border 6. A failure leaves the page unchanged.
        if (!args.validationDone) {
            ManagerException.throwConflictIf(newLayouts
                            .stream().anyMatch(r -> ChartRules.crossesBorder(r, ChartRules.LAYOUT_WIDTH)),
                    "Could not place charts on the page: borders [%d, %d] crossed", 0, ChartRules.LAYOUT_WIDTH);

            ManagerException.throwConflictIf(ChartRules.hasCollisions(newLayouts, ChartRules.LAYOUT_WIDTH),
                    "Could not place charts on the page: collisions detected");
        }
        // Index i in newLayouts was built from chart i above, so this pairing relies on the page's
        // chart list not changing in between.
        for (int i = 0; i < newLayouts.size(); i++) {
            page.getCharts().get(i).setLayoutData(newLayouts.get(i));
        }

        addChangeModel(ChangeModel
                .builder()
                .scenarioId(data.getScenarioId())
                .rcId(args.rcId)
                .type("dashboard-chart")
                .dashboardPageId(page.getId())
                .build());


        // The old layouts, keyed by chart id, become the arguments of the reverse run.
        return new DoArguments(args.rcId, args.pageId, oldLayout, true);
    }

    @AllArgsConstructor
    private static class DoArguments {
        final long rcId;
        final long pageId;
        final Map<Long, LayoutRequest> layout;
        final boolean validationDone;
    }

    /**
     * Immutable grid rectangle given by start column, start row, width and height. It converts to
     * and from LayoutData, and createLayoutData makes a new LayoutData on each call.
     */
    @Getter
    @AllArgsConstructor
    public static class LayoutRequest {
        private final int startCol;
        private final int startRow;
        private final int width;
        private final int height;

        public static LayoutRequest of(LayoutData layoutData) {
            return new LayoutRequest(layoutData.getStartCol(), layoutData.getStartRow(),
                    layoutData.getWidth(), layoutData.getHeight());
        }

        public LayoutData createLayoutData() {
            return new LayoutData(startCol, startRow, width, height);
        }
    }

}
