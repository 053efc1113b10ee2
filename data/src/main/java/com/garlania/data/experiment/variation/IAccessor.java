package com.garlania.data.experiment.variation;

public class IAccessor<T> {
}
