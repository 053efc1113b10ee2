package com.garlania.data.experiment.variation;

public interface AVariationRun<T> {
}
