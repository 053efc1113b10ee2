package com.garlania.data.simulation.sourcing.multiple;

public class SourcingTypeMultipleUniformSplit {
}
