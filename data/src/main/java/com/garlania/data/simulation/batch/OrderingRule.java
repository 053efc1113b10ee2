package com.garlania.data.simulation.batch;

public class OrderingRule {
}
