package com.garlania.data.simulation.batch;

public class ProductionBatch {
}
