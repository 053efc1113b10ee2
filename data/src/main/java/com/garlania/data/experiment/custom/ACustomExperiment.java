package com.garlania.data.experiment.custom;

public class ACustomExperiment {
}
