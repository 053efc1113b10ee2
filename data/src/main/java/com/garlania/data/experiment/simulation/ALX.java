package com.garlania.data.experiment.simulation;

public class ALX {
}
