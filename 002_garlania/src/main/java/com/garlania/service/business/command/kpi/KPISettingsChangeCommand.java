/*
 * Undoable command that persists edits made directly on a KpiSettings object. The constructor
 * snapshots the settings into originalDTO. The caller then mutates the same object, and the first
 * execute snapshots the edited state into updatedDTO. Undo and redo copy one snapshot back onto
 * the object and save it. getChangeModel narrows the three registered notifications by operation
 * and by whether comparison-related fields changed. The required order is: construct, mutate
 * settings, then execute.
 */
package com.garlania.service.business.command.kpi;

import com.garlania.data.experiment.IExperimentData;
import com.garlania.data.kpi.KpiMetricResultType;
import com.garlania.data.kpi.KpiMetricStatus;
import com.garlania.data.kpi.KpiSettings;
import com.garlania.service.business.command.AbstractCommand;
import com.garlania.service.business.command.ChangeModel;
import com.garlania.service.business.command.CommandOperation;
import com.garlania.service.repository.kpi.KPISettingsRepository;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

public class KPISettingsChangeCommand extends AbstractCommand {

    private final KPISettingsRepository kpiSettingsRepository;
    /**
     * The live entity edited by the caller and overwritten in place by undo and redo; it is the
     * object that is saved.
     */
    private KpiSettings settings;
    /**
     * Taken in the constructor, so it reflects the settings before any caller edits.
     */
    private KpiSettingsDTO originalDTO;
    /**
     * Stays null until the first execute and is never re-taken afterwards, so redo restores the
     * state from that first run.
     */
    private KpiSettingsDTO updatedDTO;
    private final Long scenarioId;


    public KPISettingsChangeCommand(@NotNull KPISettingsRepository kpiSettingsRepository, @NotNull KpiSettings settings, @NotNull Long scenarioId) {
        this.kpiSettingsRepository = kpiSettingsRepository;
        this.settings = settings;
        this.originalDTO = new KpiSettingsDTO(settings);
        this.scenarioId = scenarioId;
    }

    @Override
    public void init() {
        // All three notifications use the rc id from the settings rather than a separate
        // parameter.
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(settings.getRcId()).type("dashboard-kpi-settings").build());
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(settings.getRcId()).type("kpi-metrics-results").build());
        addChangeModel(ChangeModel.builder().scenarioId(scenarioId).rcId(settings.getRcId()).type("dashboard-kpi-compare-results").build());
        setNeedToSendChangeModelOnceWhileExecution();
    }

    @Override
    public List<ChangeModel> getChangeModel(CommandOperation commandOperation) {
        return super.getChangeModel(commandOperation).stream().filter(m -> {
            // The settings notification is kept only for UNDO and REDO; on the initial execute it
            // is dropped.
            if ("dashboard-kpi-settings".equals(m.getType())) {
                return commandOperation.isOneOf(CommandOperation.UNDO, CommandOperation.REDO);
            } else if ("kpi-metrics-results".equals(m.getType())) {
                // The metrics-results notification is registered in init but always filtered out
                // here.
                return false;
            } else if ("dashboard-kpi-compare-results".equals(m.getType())) {
                // Sent only if at least one of six comparison fields differs between the
                // snapshots; for example, toggling only expandedView or showKpiValues drops this
                // notification.
                return !Objects.equals(originalDTO.compareResultRcId, updatedDTO.compareResultRcId) ||
                        !Objects.equals(originalDTO.compareResultOptionId, updatedDTO.compareResultOptionId) ||
                        !Objects.equals(originalDTO.visibleIterationId, updatedDTO.visibleIterationId) ||
                        !Objects.equals(originalDTO.compareWithPreviousResult, updatedDTO.compareWithPreviousResult) ||
                        !Objects.equals(originalDTO.compareWithSimilarVariationParameterValues, updatedDTO.compareWithSimilarVariationParameterValues) ||
                        !Objects.equals(originalDTO.enableComparison, updatedDTO.enableComparison);
            }
            // Any other change type passes through unchanged.
            return true;
        }).toList();
    }

    @Override
    public void execute() {
        // The null check makes only the first execute capture the post-edit state; redo calls
        // execute again after restoring updatedDTO, so that state is not captured twice.
        if (null == updatedDTO) {
            updatedDTO = new KpiSettingsDTO(settings);
        }
        kpiSettingsRepository.save(settings);
    }

    @Override
    public void undo() {
        // Writes all fifteen fields of the original snapshot back onto the live settings object
        // before saving.
        originalDTO.updateKpiSettings(settings);
        // Calls the same flag setter as init again before the save.
        setNeedToSendChangeModelOnceWhileExecution();
        kpiSettingsRepository.save(settings);
    }

    @Override
    public void redo() {
        // Restores the edited snapshot first, because undo has overwritten the live object.
        updatedDTO.updateKpiSettings(settings);
        setNeedToSendChangeModelOnceWhileExecution();
        execute();
    }

    /**
     * Field-by-field snapshot of KpiSettings. The constructor reads fifteen values and
     * updateKpiSettings writes the same fifteen back, so any new settings field must be added to
     * both methods to survive undo and redo.
     */
    public static class KpiSettingsDTO {
        private IExperimentData rc;
        private Boolean showKpiValues;
        private Boolean enableComparison;
        private Long compareScenarioId;
        private String compareScenarioName;
        private Boolean compareWithPreviousResult;
        private Long compareResultRcId;
        private String compareResultName;
        private Long compareResultOptionId;
        private String compareResultOptionName;
        private Boolean compareWithSimilarVariationParameterValues;
        private Boolean expandedView;
        private KpiMetricStatus status;
        private Long visibleIterationId;
        private KpiMetricResultType visibleMetricResultType;

        public KpiSettingsDTO(KpiSettings kpiSettings) {
            this.rc = kpiSettings.getRc();
            this.showKpiValues = kpiSettings.getShowKpiValues();
            this.enableComparison = kpiSettings.getEnableComparison();
            this.compareScenarioId = kpiSettings.getCompareScenarioId();
            this.compareScenarioName = kpiSettings.getCompareScenarioName();
            this.compareWithPreviousResult = kpiSettings.getCompareWithPreviousResult();
            this.compareResultRcId = kpiSettings.getCompareResultRcId();
            this.compareResultName = kpiSettings.getCompareResultName();
            this.compareResultOptionId = kpiSettings.getCompareResultOptionId();
            this.compareResultOptionName = kpiSettings.getCompareResultOptionName();
            this.compareWithSimilarVariationParameterValues = kpiSettings.getCompareWithSimilarVariationParameterValues();
            this.expandedView = kpiSettings.getExpandedView();
            this.status = kpiSettings.getStatus();
            this.visibleIterationId = kpiSettings.getVisibleIterationId();
            this.visibleMetricResultType = kpiSettings.getVisibleMetricResultType();
        }

        /**
         * Overwrites every covered field, including with nulls, so the target ends up matching the
         * snapshot exactly for these fields.
         */
        public void updateKpiSettings(KpiSettings kpiSettings) {
            kpiSettings.setRc(rc);
            kpiSettings.setShowKpiValues(showKpiValues);
            kpiSettings.setEnableComparison(enableComparison);
            kpiSettings.setCompareScenarioId(compareScenarioId);
            kpiSettings.setCompareScenarioName(compareScenarioName);
            kpiSettings.setCompareWithPreviousResult(compareWithPreviousResult);
            kpiSettings.setCompareResultRcId(compareResultRcId);
            kpiSettings.setCompareResultName(compareResultName);
            kpiSettings.setCompareResultOptionId(compareResultOptionId);
            kpiSettings.setCompareResultOptionName(compareResultOptionName);
            kpiSettings.setCompareWithSimilarVariationParameterValues(compareWithSimilarVariationParameterValues);
            kpiSettings.setExpandedView(expandedView);
            kpiSettings.setStatus(status);
            kpiSettings.setVisibleIterationId(visibleIterationId);
            kpiSettings.setVisibleMetricResultType(visibleMetricResultType);
        }
    }
}
