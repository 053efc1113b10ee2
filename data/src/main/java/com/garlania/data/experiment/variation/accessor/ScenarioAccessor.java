package com.garlania.data.experiment.variation.accessor;

public class ScenarioAccessor {
}
