/*
 * Spring service that passes comparison requests on to the variation layer. One call creates a
 * scenario variation and returns it as a command; the other exports a run's variation results as a
 * pair of a string and a byte array.
 */
package com.garlania.service.services.comparison;

import com.garlania.data.util.Pair;
import com.garlania.service.business.RunManager;
import com.garlania.service.business.command.ICommand;
import com.garlania.service.localization.IAlxMessageSource;
import com.garlania.service.localization.LocalizedMessages;
import com.garlania.service.services.VariationResultsExportHelper;
import com.garlania.service.services.variation.VariationService;

import java.util.Collection;
import java.util.Locale;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@RequiredArgsConstructor
public class ComparisonService {
    private final VariationService variationService;
    private final RunManager runManager;
    private final IAlxMessageSource messageSource;

    public ICommand createVariation(Long rcId, Collection<Long> scenarioIds) {
        return variationService.createScenarioVariation(rcId, scenarioIds);
    }

    /**
     * Runs in a read-write transaction. A new export helper is built on each call because its
     * messages are bound to the caller's locale, so requests share no helper state.
     */
    @Transactional(readOnly = false)
    public Pair<String, byte[]> exportComparisonResults(long rcId, Locale locale) {
        VariationResultsExportHelper variationResultsExportHelper = new VariationResultsExportHelper(runManager,
                                                                      new LocalizedMessages(locale, messageSource),
                                                                      variationService);
        return variationResultsExportHelper.exportVariationResults(rcId);
    }
}
