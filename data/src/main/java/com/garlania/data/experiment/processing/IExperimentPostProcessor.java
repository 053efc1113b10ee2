package com.garlania.data.experiment.processing;

public interface IExperimentPostProcessor {
}
