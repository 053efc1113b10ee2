package com.garlania.data.experiment.custom;

public class LightVariationRun {
}
