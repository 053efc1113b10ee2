package com.garlania.service.business.gis.connections.generation.result;

import com.garlania.service.business.gis.connections.generation.IConnectionGenerator;

/**
 * Interface for the {@link IConnectionGenerator} sourcing data from
 * experiments.
 */
public interface IConnectionGeneratorResult extends IConnectionGenerator {

}
