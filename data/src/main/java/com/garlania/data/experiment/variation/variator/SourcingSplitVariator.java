package com.garlania.data.experiment.variation.variator;

public class SourcingSplitVariator {
}
