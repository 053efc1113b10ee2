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

import java.util.HashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Applies a new layout to every chart on one page and checks the whole page. Undo reapplies the
 * layouts it returned.
 */
public class UpdateChartPageLayoutCommand extends AbstractCommand {

    private final Arguments<DoArguments, DoArguments> arguments;
    private final ExperimentManager experimentManager;

    public UpdateChartPageLayoutCommand(ExperimentManager experimentManager,
                                        long rcId, long pageId, Map<Long, LayoutRequest> layout) {

        this.experimentManager = experimentManager;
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

        // Each chart on the page needs an entry in args.layout. A missing id leaves newLayout
        // null, and createLayoutData then throws NullPointerException. Entries for charts not on
        // the page are ignored.
        try {
            for (ChartData chart : page.getCharts()) {
                LayoutRequest newLayout = args.layout.get(chart.getId());
                // The old layout is captured before it is overwritten, so undo can restore it.
                oldLayout.put(chart.getId(), LayoutRequest.of(chart.getLayoutData()));
                chart.setLayoutData(newLayout.createLayoutData());
            }

            // Checked after all layouts are set, since collisions depend on the full page, with border
            // 6.
            if (!args.validationDone) {
                ManagerException.throwConflictIf(page.getChartLayouts()
                                .stream().anyMatch(r -> ChartRules.crossesBorder(r, ChartRules.LAYOUT_WIDTH)),
                        "Could not place charts on the page: borders [%d, %d] crossed", 0, ChartRules.LAYOUT_WIDTH);

                ManagerException.throwConflictIf(ChartRules.hasCollisions(page.getChartLayouts(), ChartRules.LAYOUT_WIDTH),
                        "Could not place charts on the page: collisions detected");
            }
        } catch (RuntimeException e) {
            // Put back the layouts that were already replaced before rethrowing.
            for (ChartData chart : page.getCharts()) {
                LayoutRequest previous = oldLayout.get(chart.getId());
                if (previous != null) {
                    chart.setLayoutData(previous.createLayoutData());
                }
            }
            throw e;
        }

        addChangeModel(ChangeModel
                .builder()
                .scenarioId(data.getScenarioId())
                .rcId(args.rcId)
                .type("dashboard-chart")
                .dashboardPageId(page.getId())
                .build());


        // validationDone=true, so undo and redo skip the checks.
        return new DoArguments(args.rcId, args.pageId, oldLayout, true);
    }

    @AllArgsConstructor
    private static class DoArguments {
        final long rcId;
        final long pageId;
        final Map<Long, LayoutRequest> layout;
        final boolean validationDone;
    }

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
