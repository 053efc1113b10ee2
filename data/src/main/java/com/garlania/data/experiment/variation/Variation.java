package com.garlania.data.experiment.variation;

public interface Variation<T> {
}
