/*
 * Holds the settings for a run over a list of variations, with an optional replication count and a
 * thread count given as an id-name pair.
 */
package com.garlania.service.api.experiment;

import com.garlania.service.api.ApiIdNameObject;
import com.garlania.service.api.experiment.variation.ApiVariation;

import java.util.List;

import lombok.Data;

@Data
public class ApiVariationRC extends ApiARunConfiguration {
    public List<ApiVariation> variations;
    public boolean enableReplications;
    public int replicationsNumber;
    public ApiIdNameObject parallelThreadsNumber;
}
