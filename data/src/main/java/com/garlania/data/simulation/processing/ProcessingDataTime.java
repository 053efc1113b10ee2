package com.garlania.data.simulation.processing;

public class ProcessingDataTime {
}
