package com.garlania.data.experiment.comparison;

public class ComparisonRun {
}
