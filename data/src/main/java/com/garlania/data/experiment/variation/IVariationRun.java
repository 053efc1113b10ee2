package com.garlania.data.experiment.variation;

public class IVariationRun<T> {
}
