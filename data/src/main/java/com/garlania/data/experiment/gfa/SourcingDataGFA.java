package com.garlania.data.experiment.gfa;

public class SourcingDataGFA {
}
