package com.garlania.data.experiment.simulation;

public interface IStatisticsManager {
}
