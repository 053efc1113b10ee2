package com.garlania.data.experiment.processing;

public class IExperimentPreProcessor {
}
