package com.garlania.data.simulation.production;

public class ProductionTypeMake {
}
