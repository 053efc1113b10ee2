package com.garlania.data.experiment.transport_optimization;

public class ATORun<T> {
}
