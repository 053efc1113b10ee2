/*
 * Abstract base for generators that holds the five collaborators they share. Lombok's all-args
 * constructor takes them in field order: aux data provider, message source, scenario manager,
 * persistable manager, common manager. Subclass constructors must pass them to super in that same
 * order.
 */
package com.garlania.service.business.persistablegenerator;

import com.garlania.service.business.CommonManager;
import com.garlania.service.business.PersistableManager;
import com.garlania.service.business.ScenarioManager;
import com.garlania.service.business.gis.search.AuxDataProvider;
import com.garlania.service.localization.IAlxMessageSource;

import lombok.AllArgsConstructor;

import org.springframework.stereotype.Component;

@AllArgsConstructor
@Component
public abstract class APersistableGenerator {

	protected final AuxDataProvider auxDataProvider;

    protected final IAlxMessageSource messageSource;

    protected final ScenarioManager scenarioManager;

    protected final PersistableManager persistableManager;

    protected final CommonManager commonManager;
}
