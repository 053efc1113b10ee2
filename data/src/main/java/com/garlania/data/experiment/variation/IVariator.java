package com.garlania.data.experiment.variation;

public class IVariator<T> {
}
